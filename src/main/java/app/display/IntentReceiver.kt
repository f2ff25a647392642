package app.display

import app.display2.ContextMapRunnable as ReceiverAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.icon.ConnectivityPlugin as DisplayState

/**
 * Every intent, whatever its action, posts the same ReceiverAction with code 0.
 */
class IntentReceiver(val state: DisplayState) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Post a runnable to the main thread handler to execute the task.
        context.mainThreadHandler.post(ReceiverAction(state, context, 0))
    }
}
