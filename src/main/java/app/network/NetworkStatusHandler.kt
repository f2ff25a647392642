package app.network

import bridge.DisplayBridge

/** Network status that is sent to a sink while listened to. */
interface NetworkStatusHandler {
    fun onListen(sink: DisplayBridge?)
    fun onCancel()
    fun collectNetworkStatus(): HashMap<String, Int>
}
