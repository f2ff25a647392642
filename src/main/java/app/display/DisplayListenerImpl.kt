package app.display

import android.hardware.display.DisplayManager
import bridge.DisplayBridge
import io.flutter.view.TextureRegistry

/**
 * Watches the display manager for the manager's own virtual display and runs its one-shot
 * callbacks: textureReadyCallback gets the texture (surface producer) id and displayReadyCallback
 * the display id once
 * the display is added; a change is followed up by ScheduledDisplayTask kind 1.
 */
class DisplayListenerImpl(val manager: VirtualDisplayManager) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {
        val display = manager.virtualDisplay?.display ?: return
        // Events for other displays are ignored.
        if (displayId != display.displayId) return
        // Unregistered at once, so the callbacks below run once per registration.
        manager.displayManager.unregisterDisplayListener(manager.displayListener)
        manager.virtualDisplay?.setDisplayState(true)
        manager.initialized = true
        manager.textureReadyCallback?.invoke(producerId(manager.surface))
        manager.textureReadyCallback = null
        manager.displayReadyCallback?.invoke(displayId)
        manager.displayReadyCallback = null
    }

    override fun onDisplayRemoved(displayId: Int) {
    }

    override fun onDisplayChanged(displayId: Int) {
        val display = manager.virtualDisplay?.display ?: return
        if (displayId != display.displayId) return
        // Unregistered before the follow-up is posted, so repeated changes queue one task.
        manager.displayManager.unregisterDisplayListener(manager.displayListener)
        manager.context.mainThreadHandler.postDelayed(ScheduledDisplayTask(manager, 1), 256)
    }

    companion object {
        /** The id of the Flutter surface producer behind the surface, or -1 without one. */
        fun producerId(surface: DisplayBridge?): Int {
            if (surface == null) return -1
            val producer = (surface.producerRef as DisplayBridge).producerRef as TextureRegistry.SurfaceProducer
            return producer.id().toInt()
        }
    }
}
