package app.display2

import android.net.ConnectivityManager
import android.net.Network

/**
 * Both events post to the main thread; code 0 is sent on available, 1 on lost.
 */
class NetworkChangeCallback(val owner: DisplayState) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.context.mainThreadHandler.post(NetworkStatusUpdate(owner, 0))
    }

    override fun onLost(network: Network) {
        owner.context.mainThreadHandler.post(NetworkStatusUpdate(owner, 1))
    }
}
