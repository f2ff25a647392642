package components

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** An event channel whose sink MainActivity sends to while the Dart side listens. */
class EventStream(messenger: BinaryMessenger, name: String) : EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    init {
        EventChannel(messenger, name).setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
