package app.device

import android.util.Log
import java.util.function.Consumer

/**
 * Result of asking RoleManager to make this app the home app (addRoleHolderAsUser); only logs the
 * outcome. kind names the asking level's controller (0 Q, 1 R, 3 T).
 */
class DefaultLauncherCallback(val kind: Int) : Consumer<Boolean> {
    override fun accept(successful: Boolean) {
        if (successful) {
            Log.i("HomeRole", "Became the default launcher")
        } else {
            Log.w("HomeRole", "Could not become the default launcher")
        }
    }
}
