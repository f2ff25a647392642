package support

import android.content.Context
import android.content.Intent
import android.os.Process
import app.icon.AppPackageManager

/**
 * Restarts the launcher, posted a second after the call that needs it: kind 8 after an install
 * (target AppPackageManager), kind 9 on the Dart side's restart (target the activity).
 */
class DeferredAction(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        val context: Context = when (kind) {
            8 -> (target as AppPackageManager).context
            else -> target as Context
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Process.killProcess(Process.myPid())
    }
}
