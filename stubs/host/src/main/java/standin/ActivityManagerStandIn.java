// Stand-in for ActivityManager's system service, which Robolectric answers with a null proxy: the
// service is Tasks' activity manager, and a force-stopped package also loses its tasks and process.
package standin;

import android.app.ActivityManager;
import android.app.IActivityManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ActivityManagerStandIn extends ShadowActivityManager {
    @Implementation
    protected static IActivityManager getService() {
        return Tasks.activityManager();
    }

    @Implementation
    @Override
    protected void forceStopPackageAsUser(String packageName, int userId) {
        super.forceStopPackageAsUser(packageName, userId);
        Tasks.forceStop(packageName);
    }

    @Resetter
    public static void reset() {
        ShadowActivityManager.reset();
        Tasks.reset();
    }
}
