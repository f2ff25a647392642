package app.display2

import android.content.Context
import app.display2.ContextCallbackRunnable as NetworkStatusUpdate
import app.icon.ConnectivityPlugin as DisplayState
import android.net.ConnectivityManager
import android.net.Network

/**
 * Both events post to the main thread; code 0 is sent on available, 1 on lost.
 */
class NetworkChangeCallback(val owner: DisplayState) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        (owner.context as Context).mainThreadHandler.post(NetworkStatusUpdate(owner, 0))
    }

    override fun onLost(network: Network) {
        (owner.context as Context).mainThreadHandler.post(NetworkStatusUpdate(owner, 1))
    }
}
