package app.device

import android.hardware.display.DisplayManager
import bridge.DisplayBridge
import io.flutter.view.TextureRegistry

/**
 * Watches the display manager for its manager's virtual display. Once that display is added it is
 * turned on and the one-shot textureReadyCallback (texture id of the current surface, -1 without one) and
 * displayReadyCallback (display id) callbacks run; once it changes, the replaced surface is freed 256 ms
 * later and textureChangedCallback gets the current texture id. Each event unregisters the listener, so it
 * acts once per registration.
 */
class VirtualDisplayListener(val manager: VirtualDisplayManager) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {
        val display = manager.virtualDisplay?.display ?: return
        // Only the manager's own virtual display counts.
        if (displayId != display.displayId) return
        manager.displayManager.unregisterDisplayListener(manager.displayListener)
        manager.virtualDisplay?.setDisplayState(true)
        manager.initialized = true
        manager.textureReadyCallback?.invoke(textureIdOf(manager.currentSurface))
        manager.textureReadyCallback = null
        manager.displayReadyCallback?.invoke(displayId)
        manager.displayReadyCallback = null
    }

    override fun onDisplayRemoved(displayId: Int) {
    }

    override fun onDisplayChanged(displayId: Int) {
        val display = manager.virtualDisplay?.display ?: return
        if (displayId != display.displayId) return
        // Unregistered before posting, so repeated change events queue no more follow-ups.
        manager.displayManager.unregisterDisplayListener(manager.displayListener)
        manager.context.mainThreadHandler.postDelayed({
            // The previous surface is freed in every case; a waiting textureChangedCallback gets the new id.
            val previous = manager.previousSurface
            manager.previousSurface = null
            previous?.release()
            val callback = manager.textureChangedCallback
            if (callback != null) {
                callback.invoke(textureIdOf(manager.currentSurface))
            }
            manager.textureChangedCallback = null
        }, 256)
    }

    private fun textureIdOf(surface: DisplayBridge?): Int {
        if (surface == null) return -1
        val producer =
            (surface.producerRef as DisplayBridge).producerRef as TextureRegistry.SurfaceProducer
        return producer.id().toInt()
    }
}
