// Stand-in for the device's policy owner setting a user restriction on the user (such as
// no_change_wifi_state): the restriction lives in Robolectric's shadow of UserManager, and each
// change is broadcast as the system does (UserManager.ACTION_USER_RESTRICTIONS_CHANGED).
package standin;

import android.content.Intent;
import android.os.Process;
import android.os.UserManager;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUserManager;

public final class UserRestrictions {
    private UserRestrictions() {}

    /** Sets ("on" true or absent) or lifts ("on" false) the restriction "restriction". */
    public static Object set(Map<String, Object> args) {
        ShadowUserManager users = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UserManager.class));
        users.setUserRestriction(Process.myUserHandle(), (String) args.get("restriction"), !Boolean.FALSE.equals(args.get("on")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UserManager.ACTION_USER_RESTRICTIONS_CHANGED));
        return null;
    }
}
