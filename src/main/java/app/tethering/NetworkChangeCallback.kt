/*
 * Forwards network loss and availability to the ConnectivityPlugin by posting a
 * ContextCallbackRunnable on the main thread, with 0 for a lost network and 1 for an available
 * one.
 */
package app.tethering

import app.display2.ContextCallbackRunnable
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import app.icon.ConnectivityPlugin

/**
 * Network Availability Callback.
 */
class NetworkChangeCallback(val listener: ConnectivityPlugin) :
    ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        (listener.context as Context).getMainThreadHandler()
            .post(ContextCallbackRunnable(listener, 0))
    }

    override fun onAvailable(network: Network) {
        (listener.context as Context).getMainThreadHandler()
            .post(ContextCallbackRunnable(listener, 1))
    }
}
