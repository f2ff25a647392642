package app.display

import app.display2.ContextMapRunnable
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.icon.ConnectivityPlugin

/**
 * Every intent, whatever its action, posts the same ContextMapRunnable with code 0.
 */
class IntentReceiver(val state: ConnectivityPlugin) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Post a runnable to the main thread handler to execute the task.
        context.mainThreadHandler.post(ContextMapRunnable(state, context, 0))
    }
}
