// Stand-in for ActivityTaskManager's system service, which Robolectric answers with a proxy that
// keeps nothing: the service is Tasks' activity-task manager (focus and resizability of root tasks).
package standin;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;

@Implements(value = ActivityTaskManager.class, minSdk = 29, isInAndroidSdk = false)
public class ActivityTaskManagerStandIn extends ShadowActivityTaskManager {
    @Implementation
    protected static IActivityTaskManager getService() {
        return Tasks.activityTaskManager();
    }
}
