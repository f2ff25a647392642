/*
 * Checks and requests the home role for this app's package through RoleManager. On a device where
 * the role is not available, the check reports it as satisfied and the request does nothing.
 */
package app.display

import android.app.role.RoleManager
import android.content.Context
import app.view.HomeRoleHandler
import com.example.car_launcher.MainActivity

class HomeRoleController(val activity: MainActivity) : HomeRoleHandler {
    override fun isHomeRoleSatisfied(): Boolean {
        val rm = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        return if (rm.isRoleAvailable(RoleManager.ROLE_HOME)) rm.isRoleHeld(RoleManager.ROLE_HOME) else true
    }

    override fun requestHomeRole() {
        val context: Context = activity
        val rm = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
            // The completion callback is empty, so the result is not reported here; callers learn
            // it only by calling isHomeRoleSatisfied again.
            rm.addRoleHolderAsUser(RoleManager.ROLE_HOME, context.packageName, 0, context.user, context.mainExecutor) {}
        }
    }
}
