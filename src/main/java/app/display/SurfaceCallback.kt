package app.display

import android.view.SurfaceControl
import android.view.SurfaceHolder

/**
 * Follows the AppView's surface. The first surface creates the virtual display and mirrors it onto
 * the view; a later surface gets a new mirror of the existing display.
 */
class SurfaceCallback(val view: AppView) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (view.virtualDisplay == null) {
            view.createVirtualDisplay()
            // The callbacks fire only if the display was created; pendingCallback runs once.
            if (view.virtualDisplay != null) {
                view.refresh()
                view.pendingCallback?.invoke(view.getViewId(), view.getTextureId(), view)
                view.pendingCallback = null
                view.listener?.invoke(view.getViewId(), view.getDisplayId(), view.packageName)
            }
        } else {
            // The old mirror showed on the old surface: it is dropped, so refresh mirrors anew.
            view.mirrorControl?.let {
                SurfaceControl.Transaction().reparent(it, null).apply()
                view.mirrorControl = null
            }
            view.refresh()
        }
        view.virtualDisplay?.setDisplayState(true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        view.virtualDisplay?.resize(width, height, AppView.scaledDensityOf(view))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The display is turned off but kept, so the next surface shows it again.
        view.virtualDisplay?.setDisplayState(false)
    }
}
