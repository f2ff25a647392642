package app.tethering

import app.display2.ContextMapRunnable
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.icon.ConnectivityPlugin

class SecondaryBroadcastReceiver(
    val listener: ConnectivityPlugin
) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Handled on the main thread. The 1 marks this receiver to ContextMapRunnable.
        context.getMainThreadHandler().post(ContextMapRunnable(listener, context, 1))
    }
}
