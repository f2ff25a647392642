package app.display

import app.display2.ContextMapRunnable as ReceiverAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.icon.ConnectivityPlugin as DisplayState

/**
 * A BroadcastReceiver that posts a [ReceiverAction] to the main thread for each received intent.
 *
 * @param state The DisplayState object this receiver is associated with.
 */
class IntentReceiverAlt(
    val state: DisplayState
) : BroadcastReceiver() {

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Post a runnable to the main thread to handle the intent.
        context.mainThreadHandler.post(ReceiverAction(state, context, 1))
    }
}
