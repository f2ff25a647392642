package connectivity

import android.content.Context
import app.icon.ConnectivityPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * The network status stream. monitor is the ConnectivityPlugin that MainActivity starts and
 * stops; what it sends through this sink goes on to the Dart side while it listens.
 */
class ConnectionManager(context: Context, messenger: BinaryMessenger) :
    EventChannel.StreamHandler, EventChannel.EventSink {
    val monitor: Any = ConnectivityPlugin(context)
    var sink: EventChannel.EventSink? = null

    init {
        EventChannel(messenger, "com.example.car_launcher/Network").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun success(event: Any?) {
        sink?.success(event)
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        sink?.error(errorCode, errorMessage, errorDetails)
    }

    override fun endOfStream() {
        sink?.endOfStream()
    }
}
