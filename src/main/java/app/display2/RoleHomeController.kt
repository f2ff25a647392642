/*
 * Checks and requests the home role for the activity's package through RoleManager.
 */
package app.display2

import android.app.role.RoleManager
import android.content.Context
import app.device.DefaultLauncherCallback
import app.view.HomeRoleHandler
import com.example.car_launcher.MainActivity

class RoleHomeController(val activity: MainActivity):HomeRoleHandler {
    override fun isHomeRoleSatisfied(): Boolean {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        // Where the home role does not exist, the check counts as satisfied, so no request is
        // made.
        if(!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) return true
        return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
    }

    override fun requestHomeRole() {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if(!roleManager.isRoleAvailable(RoleManager.ROLE_HOME)||roleManager.isRoleHeld(RoleManager.ROLE_HOME)) return
        // Adds this package as home role holder for the activity's user with flags 0; the result
        // goes to DefaultLauncherCallback on the main executor.
        roleManager.addRoleHolderAsUser(RoleManager.ROLE_HOME, activity.packageName, 0, activity.user, activity.mainExecutor, DefaultLauncherCallback(3))
    }
}
