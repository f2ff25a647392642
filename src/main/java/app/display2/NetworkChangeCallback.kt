/*
 * Forwards network changes to the owner's main thread: onAvailable posts ContextCallbackRunnable
 * with code 0 and onLost with code 1, using the owner's context cast to Context.
 */
package app.display2

import android.content.Context
import app.icon.ConnectivityPlugin
import android.net.ConnectivityManager
import android.net.Network

class NetworkChangeCallback(val owner: ConnectivityPlugin) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        (owner.context as Context).mainThreadHandler.post(ContextCallbackRunnable(owner, 0))
    }

    override fun onLost(network: Network) {
        (owner.context as Context).mainThreadHandler.post(ContextCallbackRunnable(owner, 1))
    }
}
