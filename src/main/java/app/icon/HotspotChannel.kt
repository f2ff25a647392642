/*
 * Holds the event sink for one hotspot event stream and registers itself on that stream at
 * construction: mode 1 selects HotspotEnabled and any other mode selects HotspotAvailable.
 * Flutter's listen sets the sink and cancel clears it, and HotspotCallback reads it to send
 * states.
 */
package app.icon

import android.content.Context

import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.BinaryMessenger

class HotspotChannel(context: MainActivity, messenger: BinaryMessenger, val mode: Int) : EventChannel.StreamHandler {
    var hotspotSink: EventChannel.EventSink? = null
    val context: Context = context

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        hotspotSink = eventSink
    }

    override fun onCancel(args: Any?) {
        hotspotSink = null
    }

    init {
        when (mode) {
            1 -> EventChannel(
                messenger,
                "com.example.car_launcher/HotspotEnabled"
            ).setStreamHandler(this)
            else -> EventChannel(
                messenger,
                "com.example.car_launcher/HotspotAvailable"
            ).setStreamHandler(this)
        }
    }
}
