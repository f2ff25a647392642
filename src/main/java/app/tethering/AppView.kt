/*
 * Hosts another app's content in a SurfaceView by backing it with a VirtualDisplay whose window
 * content is reparented under this view's surface. Construction registers the surface callback and
 * applies the configured size and scale. initialize creates the display and the container layer,
 * and can succeed only once; until then input, location and most display calls return early.
 * Geometry flows from setDisplaySize and setOffset into updateLocation, which reports the mapping
 * to the input method and window manager, and into updateLayout, which sizes and places the view
 * with FrameLayout margins. Touch and key input are redirected to the display's ID, and
 * releaseResources tears down the layer, the display and the listener state.
 */
package app.tethering

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceSession
import android.view.SurfaceView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import app.view.AppViewHost
import app.view.ViewParams

import tasks.DelayedGeometryTask
import app.function.PackageCallback
import callbacks.ValueCallback
import common.NoopCallback
import logging.ErrorLogger
import virtualdisplay.DisplayAddCallback
import app.display2.KeyEventFactory

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Displays a separate Android Activity, in a surface.
 */
class AppView(
    context: Context,
    val config: ViewParams
) : SurfaceView(context, null), AppViewHost {
    companion object {
        const val INITIAL_VALUE = 0

        /** The view's floored, scaled density, for its SurfaceCallback's resize. */
        fun scaledDensityOf(view: AppView): Int = view.scaledDisplayDensity
    }

    /**
     * Set by attachListener, which invokes it at once only if the display already exists;
     * releaseResources clears it.
     */
    var callback: PackageCallback? = null
    /**
     * Stored by requestTexture when no display exists yet.
     */
    var pendingCallback: DisplayAddCallback? = null
    var packageName = ""
    /**
     * Multiplies the base densityDpi in scaledDisplayDensity; init sets it from config.scale, and
     * setDisplaySize replaces it only when the new value differs.
     */
    var scalingFactor = 1.0
    /**
     * Adds one pixel to each layout dimension in updateLayout; it changes only together with a new
     * scaling factor.
     */
    var borderEnabled = false
    /**
     * Logical size of the hosted content; updateLayout and physicalRect round it up with ceil.
     */
    var logicalWidth = INITIAL_VALUE.toDouble()
    var logicalHeight = INITIAL_VALUE.toDouble()
    /**
     * Position of the view inside its parent; it is floored into layout margins and added to the
     * touch matrix.
     */
    var offsetX = INITIAL_VALUE.toDouble()
    var offsetY = INITIAL_VALUE.toDouble()
    var touchEnabled = false
    var virtualDisplay: VirtualDisplay? = null
    var cropRect: Rect = Rect()
    /**
     * Container layer created in initialize as a child of this view's surface; the display's
     * content is reparented into it.
     */
    private var surfaceControl: SurfaceControl? = null
    var currentPackage: String? = null
    val surfaceCallback = SurfaceCallback(this)
    val inputMethodManager = context.getSystemService(
        InputMethodManager::class.java
    )
    /**
     * One Transaction is reused to show and to reparent the container layer, and each use is
     * applied immediately.
     */
    val transaction = SurfaceControl.Transaction()
    val windowManager = WindowManagerGlobal.getWindowManagerService()

    private val baseDisplayDensity: Int
        get() = context.getResources().getDisplayMetrics().densityDpi

    private val scaledDisplayDensity: Int
        get() {
            // Example: densityDpi 420 with scale 0.75 gives floor(315.0) = 315.
            val baseDensity = baseDisplayDensity.toDouble()
            return floor(baseDensity * scalingFactor).toInt()
        }

    /**
     * True when the virtual display exists and the view is attached to a window.
     */
    private val isReady: Boolean
        get() = virtualDisplay != null && isAttachedToWindow

    /**
     * Returns a new matrix that translates events from screen coordinates into task coordinates.
     */
    private val screenToTaskMatrix: Matrix
        get() {
            // Starts from this view's own transform matrix, so any scale or rotation on the view
            // carries into the mapping, then shifts by the offset; with offset (10, 20) a point
            // moves 10 right and 20 down after the view's transform.
            val matrix = Matrix()
            matrix.set(getMatrix())
            matrix.postTranslate(offsetX.toFloat(), offsetY.toFloat())
            return matrix
        }

    init {
        // Registered first so that surface events reach the SurfaceCallback from the start.
        getHolder().addCallback(surfaceCallback)
        scalingFactor = config.scale
        // scalingFactor was just set to config.scale, so the equality check in setDisplaySize
        // skips the border branch and borderEnabled stays false. No display exists yet, so
        // updateLocation returns early, but updateLayout still sets the layout params.
        setDisplaySize(
            config.width,
            config.height,
            scalingFactor,
            borderEnabled,
            NoopCallback(5)
        )
    }

    /**
     * Both steps read the new offsets: updateLocation moves the display content and the input
     * mapping, and updateLayout moves the view's margins.
     */
    override fun setOffset(offsetX: Double, offsetY: Double) {
        this.offsetX = offsetX
        this.offsetY = offsetY
        updateLocation()
        updateLayout()
    }

    /**
     * When no display exists the callback is only stored; the immediate call passes the view ID,
     * the display ID and the package name.
     */
    override fun attachListener(packageName: String, callback: PackageCallback) {
        this.callback = callback
        this.packageName = packageName
        if (virtualDisplay != null) {
            callback.invoke(getViewId(), getDisplayId(), packageName)
        }
    }

    /**
     * Rewrites the caller's event to target the virtual display before injecting it, so the same
     * MotionEvent object is modified; events are dropped while no display exists.
     */
    override fun injectTouch(event: MotionEvent) {
        if (virtualDisplay == null) {
            return
        }
        event.setDisplayId(virtualDisplay!!.getDisplay().displayId)
        windowManager.injectInputAfterTransactionsApplied(event, 0)
    }

    /**
     * Turns the display off as well as hiding the view; with no display only the visibility
     * changes.
     */
    override fun hide() {
        virtualDisplay?.setDisplayState(false)
        setVisibility(GONE)
    }

    /**
     * Layout and location are re-applied from the stored size and offsets once the view is visible
     * again.
     */
    override fun show() {
        virtualDisplay?.setDisplayState(true)
        setVisibility(VISIBLE)
        updateLayout()
        updateLocation()
    }

    /**
     * Runs releaseResources when the object is finalized; each step there checks for null first.
     */
    fun finalize() {
        releaseResources()
    }

    override fun setCurrentPackageName(pkg: String?) {
        currentPackage = pkg
    }

    fun setViewId(id: Int) {
    }

    /**
     * With a display present the callback fires at once with getTextureId()'s value; otherwise
     * only the latest request is kept, replacing any earlier one.
     */
    override fun requestTexture(callback: DisplayAddCallback) {
        if (virtualDisplay != null) {
            callback.invoke(getViewId(), getTextureId(), this)
            return
        }
        pendingCallback = callback
    }

    override fun getViewId(): Int {
        return config.viewId
    }

    override fun getCurrentPackageName(): String? {
        return currentPackage
    }

    /**
     * Returns the display ID of the VirtualDisplay that backs this view, or -1 if there is none.
     */
    override fun getDisplayId(): Int {
        val display = virtualDisplay?.getDisplay()
        if (display != null) {
            return display.displayId
        }
        return -1
    }

    /**
     * Rounds outward: offset (10.4, 5.7) and size (100.2, 50.0) give left 10, top 5, right 111 and
     * bottom 55. Unlike updateLayout, it adds no border pixel.
     */
    val physicalRect: Rect
        get() {
            val left = floor(offsetX).toInt()
            val top = floor(offsetY).toInt()
            val right = ceil(logicalWidth).toInt() + left
            val bottom = ceil(logicalHeight).toInt() + top
            return Rect(left, top, right, bottom)
        }

    override fun getTouchOffsetX(): Float {
        return offsetX.toFloat()
    }

    override fun getTouchOffsetY(): Float {
        return offsetY.toFloat()
    }

    /**
     * Injects a down event and then an up event for the same key on the virtual display, both
     * asynchronously, so the call returns before they are handled; nothing happens without a
     * display.
     */
    override fun sendKeyPress() {
        if (virtualDisplay == null) {
            return
        }
        val displayId = virtualDisplay!!.getDisplay().displayId
        val inputManager = InputManager.getInstance()
        val keyDown = KeyEventFactory.createKeyEvent(
            KeyEvent.ACTION_DOWN, displayId
        )
        inputManager.injectInputEvent(keyDown, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        val keyUp = KeyEventFactory.createKeyEvent(
            KeyEvent.ACTION_UP, displayId
        )
        inputManager.injectInputEvent(keyUp, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    fun getTextureId(): Int {
        return -1
    }

    /**
     * updateLocation runs before the scale check, updateLayout then sees the new border setting,
     * and the DelayedGeometryTask carrying the given callback is posted to the main thread 128 ms
     * later.
     */
    override fun setDisplaySize(
        logicalWidth: Double,
        logicalHeight: Double,
        scalingFactor: Double,
        borderEnabled: Boolean,
        callback: ValueCallback
    ) {
        this.logicalWidth = logicalWidth
        this.logicalHeight = logicalHeight
        updateLocation()

        // Only update 'borderEnabled' when the scaling factor changes.
        if (this.scalingFactor != scalingFactor) {
            this.borderEnabled = borderEnabled
            this.scalingFactor = scalingFactor
        }

        updateLayout()
        getContext().getMainThreadHandler()
            .postDelayed(DelayedGeometryTask(5, callback, this), 128)
    }

    /**
     * Reports the screen-to-task matrix to the input method manager, then moves the display
     * content to the floored offsets. Does nothing until initialize has created the display and
     * the view is attached. A RemoteException is logged, and if it comes from the first call the
     * second is skipped.
     */
    fun updateLocation() {
        if (!this.isReady) {
            return
        }
        try {
            val displayId = virtualDisplay!!.getDisplay().displayId
            inputMethodManager.reportActivityView(
                displayId,
                this.screenToTaskMatrix
            )
            val windowSession = WindowManagerGlobal.getWindowSession()
            windowSession.updateDisplayContentLocation(
                getWindow(), floor(offsetX)
                    .toInt(), floor(offsetY).toInt(), displayId
            )
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Sizes the display from the view's current width and height. Throws on a second call while a
     * display exists; if creation fails it logs and returns with no layer and virtualDisplay still
     * null.
     */
    fun initialize(surfaceSession: SurfaceSession) {
        if (virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }
        val width = getWidth()
        val height = getHeight()
        val displayManager = getContext().getSystemService(
            DisplayManager::class.java
        )
        // Public, own-content-only, destroy-content-on-removal and trusted display.
        virtualDisplay = displayManager.createVirtualDisplay(
            "AppViewVirtualDisplay@" + System.identityHashCode(this),
            width,
            height,
            scaledDisplayDensity,
            null,
            1289
        )
        if (virtualDisplay == null) {
            Log.e("AppView", "Failed to initialize AppView")
            return
        }
        val displayId = virtualDisplay!!.getDisplay().displayId
        // The container layer is parented to this view's SurfaceControl, so the display's content
        // is composed where the view's surface is.
        surfaceControl = SurfaceControl.Builder(surfaceSession)
            .setContainerLayer()
            .setParent(getSurfaceControl())
            .setName("AppViewVirtualDisplay")
            .build()
        // If either remote call fails the error is only logged, and the layer is still shown
        // below.
        try {
            val windowSession = WindowManagerGlobal.getWindowSession()
            windowSession.reparentDisplayContent(getWindow(), surfaceControl, displayId)
            windowManager.dontOverrideDisplayInfo(displayId)
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
        transaction.show(surfaceControl).apply()
    }


    /**
     * Example: logical size 100.2 x 50.0 with the border on gives a 102 x 51 layout, and offset
     * (10.4, 5.7) gives margins 10 and 5.
     */
    fun updateLayout() {
        val offset = if (borderEnabled) 1 else 0
        val width = ceil(logicalWidth).toInt() + offset
        val height = ceil(logicalHeight).toInt() + offset
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()

        val windowService = context.getSystemService(WindowManager::class.java)
        val metrics = DisplayMetrics()
        windowService.getDefaultDisplay().getRealMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val screenWidth = metrics.widthPixels
        // This is only a warning: the layout is applied even when it exceeds the real screen size.
        if (height > screenHeight || width > screenWidth) {
            Log.w(
                "AppView", "Creating a virtual display of size: [" + width + ", " + height + "] "
                        + "may result in problems(https://github.com/flutter/flutter/issues/2897)."
                        + "It is larger than the device screen size: ["
                        + screenWidth
                        + ", "
                        + screenHeight
                        + "]."
            )
        }

        this.invalidate()

        // Existing FrameLayout params are reused; if the view has none, or has params of another
        // type, new FrameLayout params replace them.
        var params = getLayoutParams() as? FrameLayout.LayoutParams
        if (params == null) {
            params = FrameLayout.LayoutParams(width, height)
        }
        params.width = width
        params.height = height
        params.leftMargin = left
        params.topMargin = top
        this.setLayoutParams(params)
    }


    /**
     * The surface callback is removed first, the layer is detached before the display is released,
     * and the input method report is cleared while the display ID is still available. Each step
     * checks for null, so a repeated call only repeats the callback removal and the field resets.
     */
    fun releaseResources() {
        getHolder().removeCallback(surfaceCallback)
        if (surfaceControl != null) {
            transaction.reparent(surfaceControl, null).apply()
            surfaceControl = null
        }
        if (virtualDisplay != null) {
            clearActivityView()
            virtualDisplay!!.release()
            virtualDisplay = null
        }
        callback = null
        packageName = ""
    }

    override fun release() {
        releaseResources()
    }

    /**
     * A null matrix clears the mapping that updateLocation reported for this display.
     */
    fun clearActivityView() {
        if (virtualDisplay == null) {
            return
        }
        inputMethodManager.reportActivityView(
            virtualDisplay!!.getDisplay().displayId, null
        )
    }
}
