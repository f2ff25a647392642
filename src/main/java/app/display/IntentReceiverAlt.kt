package app.display

import app.display2.ContextMapRunnable
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.icon.ConnectivityPlugin

/**
 * A BroadcastReceiver that posts a [ContextMapRunnable] to the main thread for each received intent.
 *
 * @param state The ConnectivityPlugin object this receiver is associated with.
 */
class IntentReceiverAlt(
    val state: ConnectivityPlugin
) : BroadcastReceiver() {

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Post a runnable to the main thread to handle the intent.
        context.mainThreadHandler.post(ContextMapRunnable(state, context, 1))
    }
}
