package app.channel

import io.flutter.plugin.common.EventChannel

/** An event stream of the log monitor: each line sent goes to the Dart side while it listens. */
class HandlerChannel(val owner: Any) : EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    fun send(line: String) {
        sink?.success(line)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
