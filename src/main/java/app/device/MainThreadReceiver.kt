/*
 * Ignores the broadcast's contents and posts a ContextMapRunnable for the plugin and receiving
 * context onto the main thread's handler.
 */
package app.device

import app.display2.ContextMapRunnable
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.icon.ConnectivityPlugin

internal class MainThreadReceiver(
    private val plugin: ConnectivityPlugin,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val handler = context.getMainThreadHandler()
        handler.post(
            ContextMapRunnable(plugin, context, 1)
        )
    }
}
