// Stand-in for the launcher-apps service's part that Robolectric leaves out: the installer sessions
// that a launcher sees are the package installer's own sessions, and the launchable activities and
// application infos it gives are the package manager's, as the system's service answers them.
package standin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserHandle;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = LauncherApps.class, minSdk = 29)
public class LauncherAppsStandIn extends ShadowLauncherApps {
    @Implementation
    protected List<PackageInstaller.SessionInfo> getAllPackageInstallerSessions() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** The launcher activities of packageName (of every package when null). */
    @Implementation
    protected List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<LauncherActivityInfo> activities = new ArrayList<>(super.getActivityList(packageName, user));
        // The query ignores user: the application's own package manager answers, unlike
        // LauncherApps, which lists the launcher activities of that user's profile.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            activities.add(launcherActivityInfo(info.activityInfo, user));
        }
        return activities;
    }

    @Implementation
    protected ApplicationInfo getApplicationInfo(String packageName, int flags, UserHandle user)
            throws PackageManager.NameNotFoundException {
        try {
            // The user argument is ignored on this path: the application's package manager
            // answers, while LauncherApps looks the package up for the given user.
            return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return super.getApplicationInfo(packageName, flags, user);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static LauncherActivityInfo launcherActivityInfo(ActivityInfo activity, UserHandle user) {
        ClassParameter<?> context = ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return ReflectionHelpers.callConstructor(LauncherActivityInfo.class, context,
                    ClassParameter.from(ActivityInfo.class, activity), ClassParameter.from(UserHandle.class, user));
        }
        ClassLoader loader = LauncherActivityInfo.class.getClassLoader();
        Class<?> states = ReflectionHelpers.loadClass(loader, "android.content.pm.IncrementalStatesInfo");
        Class<?> internal = ReflectionHelpers.loadClass(loader, "android.content.pm.LauncherActivityInfoInternal");
        Object loaded = ReflectionHelpers.callConstructor(states,
                ClassParameter.from(boolean.class, false), ClassParameter.from(float.class, 1f));
        Object info = ReflectionHelpers.callConstructor(internal,
                ClassParameter.from(ActivityInfo.class, activity), ClassParameter.from((Class) states, loaded));
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class, context,
                ClassParameter.from(UserHandle.class, user), ClassParameter.from((Class) internal, info));
    }
}
