/*
 * Pushes a boolean hotspot state to Flutter on the UI thread. Mode 0 targets the availability
 * channel and any other mode the status channel. Nothing is sent while the chosen channel has no
 * listener.
 */
package app.icon

import android.app.Activity

import hotspot.HotspotState

class HotspotCallback(private val holder: HotspotState, private val mode: Int) : (Boolean) -> Unit {
    override fun invoke(state: Boolean) {
        when (mode) {
            0 -> {
                val channel = holder.hotspotAvailableChannel
                (channel.context as Activity).runOnUiThread {
                    channel.hotspotSink?.success(state)
                }
            }
            else -> {
                val channel = holder.hotspotStatusChannel
                (channel.context as Activity).runOnUiThread {
                    channel.hotspotSink?.success(state)
                }
            }
        }
    }
}
