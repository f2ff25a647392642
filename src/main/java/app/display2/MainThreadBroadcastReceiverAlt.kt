package app.display2

import app.icon.ConnectivityPlugin
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Ignores the intent; posts ContextMapRunnable with code 1 on the main thread.
 */
class MainThreadBroadcastReceiverAlt(val owner:ConnectivityPlugin):BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler=context.mainThreadHandler
        handler.post(ContextMapRunnable(owner, context, 1))
    }
}
