// Stand-in for the launcher-apps service's part that Robolectric leaves out: the installer sessions
// that a launcher sees are the package installer's own sessions.
package standin;

import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

@Implements(value = LauncherApps.class, minSdk = 29)
public class LauncherAppsStandIn extends ShadowLauncherApps {
    @Implementation
    protected List<PackageInstaller.SessionInfo> getAllPackageInstallerSessions() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions();
    }
}
