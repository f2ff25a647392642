/*
 * Links an AppView's surface lifecycle to its virtual display. The first surfaceCreated builds the
 * display, then invokes and clears the pending texture callback and informs the package listener.
 * Later surfaces are attached to the existing display. Size changes resize it with the scaled
 * density, and destruction turns it off and detaches the surface without releasing it.
 */
package app.display2

import android.view.SurfaceHolder

class AppViewSurfaceCallback(val view:AppView) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        if(view.virtualDisplay == null) {
            AppView.initialize(view, holder.surface)
            // Callbacks run only if initialize produced a display; on failure pendingCallback
            // stays set.
            if(view.virtualDisplay != null) {
                view.pendingCallback?.invoke(view.viewId, view.textureId, view)
                view.pendingCallback=null
                view.packageListener?.invoke(view.viewId, view.displayId, view.packageName)
            }
        }else{
            view.virtualDisplay?.setSurface(holder.surface)
        }
        view.virtualDisplay?.setDisplayState(true)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        view.virtualDisplay?.resize(width, height, AppView.scaledDensityOf(view))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        view.virtualDisplay?.setDisplayState(false)
        // The display is kept, so the next surfaceCreated takes the else branch and only
        // reattaches a surface.
        view.virtualDisplay?.setSurface(null)
    }
}
