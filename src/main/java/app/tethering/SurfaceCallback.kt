package app.tethering

import android.view.SurfaceHolder
import android.view.SurfaceSession

/**
 * Surface callback of AppView. The first surface creates the view's virtual display, whose content
 * goes under the view's surface; if that worked, the waiting texture callback runs once and the
 * package callback launches the view's package. Later surfaces are handed to the existing display.
 */
class SurfaceCallback(val view: AppView) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (view.virtualDisplay == null) {
            view.initialize(SurfaceSession())
            if (view.virtualDisplay != null) {
                view.pendingCallback?.invoke(view.getViewId(), view.getTextureId(), view)
                view.pendingCallback = null
                view.callback?.invoke(view.getViewId(), view.getDisplayId(), view.packageName)
            }
        } else {
            view.virtualDisplay?.setSurface(holder.surface)
        }
        view.virtualDisplay?.setDisplayState(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        view.virtualDisplay?.resize(width, height, AppView.scaledDensityOf(view))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The display is turned off and detached but kept for the next surface.
        view.virtualDisplay?.setDisplayState(false)
        view.virtualDisplay?.setSurface(null)
    }
}
