package hotspot

import app.icon.HotspotChannel
import io.flutter.plugin.common.EventChannel

/**
 * Kind-numbered holder. Kind 12 holds the level's hotspot controller (target) and the two hotspot
 * event channels; as an event stream, its sink takes what its user emits (the media sessions).
 */
class HotspotState(val kind: Int) : EventChannel.StreamHandler {
    var target: Any? = null
    lateinit var hotspotAvailableChannel: HotspotChannel
    lateinit var hotspotStatusChannel: HotspotChannel
    var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
