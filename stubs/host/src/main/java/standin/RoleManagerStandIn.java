// Stand-in for the role service's part that Robolectric's RoleManager lacks: a system app asks it
// to make a package a role's holder (addRoleHolderAsUser), and the package becomes the role's only
// holder (the roles asked for this way, like HOME, are exclusive) and the callback hears that it
// succeeded; a role the device does not have fails. Set-up: available (the device has a role).
package standin;

import android.app.role.RoleManager;
import android.os.Process;
import android.os.UserHandle;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRoleManager;

@Implements(value = RoleManager.class, minSdk = 29)
public class RoleManagerStandIn extends ShadowRoleManager {
    @Implementation
    protected void addRoleHolderAsUser(String roleName, String packageName, int flags, UserHandle user,
            Executor executor, Consumer<Boolean> callback) {
        if (!isRoleAvailable(roleName)) {
            executor.execute(() -> callback.accept(false));
            return;
        }
        addRoleHolder(roleName, packageName, user);
        for (String holder : new ArrayList<>(getRoleHoldersAsUser(roleName, user))) {
            if (!holder.equals(packageName)) {
                removeRoleHolder(roleName, holder, user);
            }
        }
        executor.execute(() -> callback.accept(true));
    }

    /** The device has "role" (such as android.app.role.HOME); a new role has no holder. */
    public static Object available(Map<String, Object> args) {
        addRoleHolder((String) args.get("role"), "", Process.myUserHandle());
        return null;
    }
}
