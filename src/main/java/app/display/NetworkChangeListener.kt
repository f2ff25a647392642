/*
 * Moves network changes from ConnectivityManager onto the main thread. onAvailable posts a
 * ContextCallbackRunnable with code 0 and onLost posts one with code 1, both for the same state.
 */
package app.display

import app.display2.ContextCallbackRunnable
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.icon.ConnectivityPlugin

class NetworkChangeListener(
    val state: ConnectivityPlugin
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        (state.context as Context).mainThreadHandler.post(ContextCallbackRunnable(state, 0))
    }

    override fun onLost(network: Network) {
        (state.context as Context).mainThreadHandler.post(ContextCallbackRunnable(state, 1))
    }
}
