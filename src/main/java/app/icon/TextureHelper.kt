/*
 * Sends the Dart side one map per display view event over an event channel registered at
 * construction; events are sent only while Dart listens.
 */
package app.icon

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Tells the Dart side which package each display view shows, and when that app crashed. */
class TextureHelper(messenger: BinaryMessenger) : EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel; while it is null, notifyPackage drops its event.
     */
    var sink: EventChannel.EventSink? = null

    init {
        // The handler is registered in init, so the channel exists once the helper is built.
        EventChannel(messenger, "com.example.car_launcher/ViewPackages").setStreamHandler(this)
    }

    fun notifyPackage(viewId: Int, packageName: String, imeOrWallpaper: Boolean, crashed: Boolean) {
        sink?.success(
            mapOf(
                "viewId" to viewId,
                "packageName" to packageName,
                "imeOrWallpaper" to imeOrWallpaper,
                "crashed" to crashed,
            )
        )
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
