package app.display

import app.display2.ContextCallbackRunnable as ConnectivityTask
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.icon.ConnectivityPlugin as DisplayState

/**
 * Both callbacks hop to the main thread, with code 0 for available and 1 for lost.
 */
class NetworkChangeListener(
    val state: DisplayState
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        (state.context as Context).mainThreadHandler.post(ConnectivityTask(state, 0))
    }

    override fun onLost(network: Network) {
        (state.context as Context).mainThreadHandler.post(ConnectivityTask(state, 1))
    }
}
