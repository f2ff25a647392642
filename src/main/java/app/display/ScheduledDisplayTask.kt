package app.display

/**
 * Posted by the VirtualDisplayManager: kind 0 (scheduleResize) gives the display its current
 * surface again and resizes while a resize report (surfaceThree) is waiting; kind 1 follows a
 * display change, frees the replaced surface and reports the new texture id to surfaceThree.
 */
class ScheduledDisplayTask(val manager: VirtualDisplayManager, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                manager.virtualDisplay?.setSurface(manager.surface?.getSurface())
                if (manager.surfaceThree != null) {
                    manager.resize()
                }
            }

            else -> {
                // The replaced surface is forgotten in every case, but released only while a
                // report is waiting.
                val old = manager.previousSurface
                manager.previousSurface = null
                val callback = manager.surfaceThree
                if (callback != null) {
                    old?.release()
                    callback.invoke(DisplayListenerImpl.producerId(manager.surface))
                }
                manager.surfaceThree = null
            }
        }
    }
}
