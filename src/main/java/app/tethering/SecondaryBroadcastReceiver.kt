package app.tethering

import app.display2.ContextMapRunnable as DisplayChangeWrapper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.icon.ConnectivityPlugin as DisplayState

class SecondaryBroadcastReceiver(
    val listener: DisplayState
) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Handled on the main thread. The 1 marks this receiver to DisplayChangeWrapper.
        context.getMainThreadHandler().post(DisplayChangeWrapper(listener, context, 1))
    }
}
