/*
 * Checks and requests the Android home role for the launcher activity through RoleManager. On
 * devices where the role is not available, the role counts as satisfied and no request is made.
 */
package app.device

import android.app.role.RoleManager
import android.content.Context
import app.view.HomeRoleHandler
import com.example.car_launcher.MainActivity

internal class HomeRoleManager(
    private val activity: MainActivity,
) : HomeRoleHandler {

    override fun isHomeRoleSatisfied(): Boolean {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (!roleManager.isRoleAvailable("android.app.role.HOME")) return true
        return roleManager.isRoleHeld("android.app.role.HOME")
    }

    override fun requestHomeRole() {
        val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager
        if (!roleManager.isRoleAvailable("android.app.role.HOME")) return
        if (roleManager.isRoleHeld("android.app.role.HOME")) return

        // Requests the role for this package under the activity's user with flags 0. The result
        // goes to DefaultLauncherCallback on the main executor.
        roleManager.addRoleHolderAsUser(
            "android.app.role.HOME",
            activity.getPackageName(),
            0,
            activity.getUser(),
            activity.getMainExecutor(),
            DefaultLauncherCallback(0),
        )
    }
}
