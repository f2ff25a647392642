/*
 * Checks and requests the home role for the app's own package through RoleManager, treating the
 * requirement as met on devices where the role does not exist.
 */
package app.tethering

import android.app.role.RoleManager
import android.content.Context
import app.device.DefaultLauncherCallback
import app.view.HomeRoleHandler
import com.example.car_launcher.MainActivity

class HomeRoleController(
    val activity: MainActivity
) : HomeRoleHandler {

    override fun isHomeRoleSatisfied(): Boolean {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager

        return if (!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
            true
        } else {
            roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }
    }

    /**
     * Asks only when the role exists and is not yet held; the package is added for the activity's
     * user with flags 0, and the result is delivered to the callback on the main executor.
     */
    override fun requestHomeRole() {
        val context: Context = activity
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager

        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        ) {
            roleManager.addRoleHolderAsUser(
                RoleManager.ROLE_HOME,
                context.packageName,
                0,
                context.user,
                context.mainExecutor,
                DefaultLauncherCallback(1)
            )
        }
    }
}
