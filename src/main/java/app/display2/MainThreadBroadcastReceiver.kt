package app.display2

import app.display2.ContextMapRunnable as ReceiverAction
import app.icon.ConnectivityPlugin as DisplayState
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Ignores the intent; posts ReceiverAction with code 0 on the main thread.
 */
class MainThreadBroadcastReceiver(val owner:DisplayState):BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val handler=context.mainThreadHandler
        handler.post(ReceiverAction(owner, context, 0))
    }
}
