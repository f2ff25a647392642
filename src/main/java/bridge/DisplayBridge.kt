package bridge

import android.content.Context
import android.view.Surface
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

/**
 * One end towards Flutter. As a display's surface, producerRef leads (through another bridge) to
 * the Flutter texture's SurfaceProducer that the virtual display draws into. As a status sink,
 * producerRef is the event sink that receives the network status.
 */
open class DisplayBridge(@JvmField var producerRef: Any?) {
    fun setSize(width: Int, height: Int) {
        when (val ref = producerRef) {
            is DisplayBridge -> ref.setSize(width, height)
            else -> (ref as TextureRegistry.SurfaceProducer).setSize(width, height)
        }
    }

    fun getSurface(): Surface? = when (val ref = producerRef) {
        is DisplayBridge -> ref.getSurface()
        else -> (ref as TextureRegistry.SurfaceProducer).surface
    }

    fun release() {
        when (val ref = producerRef) {
            is DisplayBridge -> ref.release()
            else -> (ref as TextureRegistry.SurfaceProducer).release()
        }
    }

    /** Sends the status map to the sink on the context's main thread. */
    fun notifyDisplay(context: Context, status: HashMap<String, Int>) {
        val sink = producerRef as EventChannel.EventSink
        context.mainExecutor.execute { sink.success(status) }
    }
}
