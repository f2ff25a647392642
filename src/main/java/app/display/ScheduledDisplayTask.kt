package app.display

/**
 * Posted by the VirtualDisplayManager: kind 0 (scheduleResize) gives the display its current
 * surface again and resizes while a resize report (textureChangedCallback) is waiting; kind 1 follows a
 * display change, frees the replaced surface and reports the new texture id to textureChangedCallback.
 */
class ScheduledDisplayTask(val manager: VirtualDisplayManager, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                manager.virtualDisplay?.setSurface(manager.surface?.getSurface())
                if (manager.textureChangedCallback != null) {
                    manager.resize()
                }
            }

            else -> {
                // The replaced surface is freed in every case; a waiting report gets the new id.
                val old = manager.previousSurface
                manager.previousSurface = null
                old?.release()
                val callback = manager.textureChangedCallback
                if (callback != null) {
                    callback.invoke(DisplayListenerImpl.producerId(manager.surface))
                }
                manager.textureChangedCallback = null
            }
        }
    }
}
