package app.device

import android.content.Context
import android.hardware.display.VirtualDisplay
import android.view.MotionEvent
import app.function.PackageCallback
import app.view.AppViewHost
import app.view.ViewParams
import callbacks.ValueCallback
import platform.PlatformContext
import tasks.DelayedGeometryTask
import virtualdisplay.DisplayAddCallback
import virtualdisplay.IntCallback

/**
 * The hybrid view: no View, but a virtual display drawn into a Flutter texture, run by the level's
 * own VirtualDisplayManager (level 0 to 3: Q, R, S, T). The texture is the surface producer's id
 * that the manager reports once its display is added. Flutter places the texture itself, so the
 * offsets stay 0.
 */
class AppViewAdapter(
    val context: Context,
    val params: ViewParams,
    val platformContext: PlatformContext,
    val level: Int
) : AppViewHost {

    val manager: Any = when (level) {
        0 -> VirtualDisplayManager(context, params, platformContext)
        1 -> app.tethering.VirtualDisplayManager(context, params, platformContext)
        2 -> app.display.VirtualDisplayManager(context, params, platformContext)
        else -> app.display2.VirtualDisplayManager(context, params, platformContext)
    }
    private var currentPackage: String? = null

    private val virtualDisplay: VirtualDisplay?
        get() = when (level) {
            0 -> (manager as VirtualDisplayManager).virtualDisplay
            1 -> (manager as app.tethering.VirtualDisplayManager).virtualDisplay
            2 -> (manager as app.display.VirtualDisplayManager).virtualDisplay
            else -> (manager as app.display2.VirtualDisplayManager).virtualDisplay
        }

    override fun getViewId(): Int = params.viewId

    override fun getDisplayId(): Int = virtualDisplay?.display?.displayId ?: -1

    override fun getCurrentPackageName(): String? = currentPackage

    override fun setCurrentPackageName(packageName: String?) {
        currentPackage = packageName
    }

    override fun getTouchOffsetX(): Float = 0.0f

    override fun getTouchOffsetY(): Float = 0.0f

    override fun setOffset(x: Double, y: Double) {
        // Flutter positions the texture, so there is nothing to move here.
    }

    override fun attachListener(packageName: String, callback: PackageCallback) {
        // The display is made with the manager, so the package is launched at once; without a
        // display nothing is launched.
        if (virtualDisplay != null) {
            callback.invoke(getViewId(), getDisplayId(), packageName)
        }
    }

    override fun injectTouch(event: MotionEvent) {
        when (level) {
            0 -> (manager as VirtualDisplayManager).injectMotionEvent(event)
            1 -> (manager as app.tethering.VirtualDisplayManager).injectMotionEvent(event)
            2 -> (manager as app.display.VirtualDisplayManager).injectMotionEvent(event)
            else -> (manager as app.display2.VirtualDisplayManager).injectMotionEvent(event)
        }
    }

    override fun show() {
        when (level) {
            0 -> (manager as VirtualDisplayManager).resumeDisplay()
            1 -> (manager as app.tethering.VirtualDisplayManager).resume()
            2 -> (manager as app.display.VirtualDisplayManager).resumeDisplay()
            else -> (manager as app.display2.VirtualDisplayManager).attachSurface()
        }
    }

    override fun hide() {
        when (level) {
            0 -> (manager as VirtualDisplayManager).pauseDisplay()
            1 -> (manager as app.tethering.VirtualDisplayManager).pause()
            2 -> (manager as app.display.VirtualDisplayManager).suspendDisplay()
            else -> (manager as app.display2.VirtualDisplayManager).detachSurface()
        }
    }

    override fun sendKeyPress() {
        when (level) {
            0 -> (manager as VirtualDisplayManager).sendKeyPress()
            1 -> (manager as app.tethering.VirtualDisplayManager).sendKeyPress()
            2 -> (manager as app.display.VirtualDisplayManager).sendKeyPress()
            else -> (manager as app.display2.VirtualDisplayManager).sendKeyTap()
        }
    }

    override fun requestTexture(callback: DisplayAddCallback) {
        // The manager reports its surface producer's id once the display is added; that id is the
        // view's texture.
        val opened = IntCallback { textureId -> callback.invoke(getViewId(), textureId, this) }
        when (level) {
            0 -> (manager as VirtualDisplayManager).textureReadyCallback = opened
            1 -> (manager as app.tethering.VirtualDisplayManager).textureReadyCallback = opened
            2 -> (manager as app.display.VirtualDisplayManager).textureReadyCallback = opened
            else -> (manager as app.display2.VirtualDisplayManager).textureReadyCallback = opened
        }
    }

    override fun setDisplaySize(width: Double, height: Double, scale: Double, padded: Boolean, callback: ValueCallback) {
        // The manager takes the new geometry and moves its display to a surface of the new size.
        when (level) {
            0 -> (manager as VirtualDisplayManager).apply {
                baseWidth = width
                baseHeight = height
                baseDpiScale = scale
                paddingEnabled = padded
                resizeDisplay()
            }

            1 -> (manager as app.tethering.VirtualDisplayManager).apply {
                contentWidth = width
                contentHeight = height
                densityScale = scale
                paddingEnabled = padded
                recreateSurface()
            }

            2 -> (manager as app.display.VirtualDisplayManager).apply {
                this.width = width
                this.height = height
                densityScale = scale
                this.padded = padded
                resize()
            }

            else -> (manager as app.display2.VirtualDisplayManager).apply {
                baseWidth = width
                baseHeight = height
                densityScale = scale
                usePadding = padded
                resize()
            }
        }
        // As with the level views, the callback runs on the main thread 128 ms later.
        context.mainThreadHandler.postDelayed(DelayedGeometryTask(level + 4, callback, this), 128)
    }

    override fun release() {
        when (level) {
            0 -> (manager as VirtualDisplayManager).release()
            1 -> (manager as app.tethering.VirtualDisplayManager).release()
            2 -> (manager as app.display.VirtualDisplayManager).release()
            else -> (manager as app.display2.VirtualDisplayManager).release()
        }
    }
}
