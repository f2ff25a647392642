/*
 * A SurfaceView that hosts app content on a virtual display and places itself inside a FrameLayout
 * through margins. The size, offset and scale fields drive both the layout params and the display
 * location reported to the window session. Touch, key and display-state calls do nothing until
 * createVirtualDisplay has produced a display. refresh mirrors that display onto this view's own
 * SurfaceControl. releaseResources, reached through release and finalize, detaches the mirror and
 * releases the display.
 */
package app.display

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.Build
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import app.display2.KeyEventFactory
import app.view.AppViewHost
import app.view.RefreshableView
import app.view.ViewParams
import app.function.PackageCallback
import callbacks.ValueCallback
import common.NoopCallback
import logging.ErrorLogger
import tasks.DelayedGeometryTask
import virtualdisplay.DisplayAddCallback
import kotlin.math.ceil
import kotlin.math.floor

class AppView(
    context: Context,
    private val viewParams: ViewParams
) : SurfaceView(context, null), RefreshableView, AppViewHost {

    companion object {
        @JvmStatic
        fun scaledDensityOf(view: AppView): Int {
            return view.scaledDisplayDensity
        }
    }

    private val surfaceCallback = SurfaceCallback(this)
    var mirrorControl: SurfaceControl? = null
    var virtualDisplay: VirtualDisplay? = null
    var listener: PackageCallback? = null
    var pendingCallback: DisplayAddCallback? = null
    var packageName = ""
    /**
     * When set, updateLayoutParams adds one pixel to each dimension. setDisplaySize changes it
     * only when the scale changes too.
     */
    var paddingEnabled = false
    var widthDp = 0.0
    var heightDp = 0.0
    var offsetX = 0.0
    var offsetY = 0.0
    private var scalingFactor = 1.0
    var touchEnabled = false
    private var currentPackage: String? = null
    /**
     * One reusable transaction is shared by refresh and releaseResources.
     */
    private val transaction = SurfaceControl.Transaction()
    private val windowManager = WindowManagerGlobal.getWindowManagerService()
    private var cropRect = Rect()

    /**
     * updateDisplayLocation acts only when this is true, that is, once a display exists and the
     * view is attached.
     */
    private val ready: Boolean
        get() = virtualDisplay != null && isAttachedToWindow

    private val baseDisplayDensity: Int
        get() = context.resources.displayMetrics.densityDpi

    private val scaledDisplayDensity: Int
        get() = floor(baseDisplayDensity * scalingFactor).toInt()

    /**
     * scalingFactor is set from viewParams before setDisplaySize runs, so that call sees an
     * unchanged scale and paddingEnabled stays false.
     */
    init {
        holder.addCallback(surfaceCallback)
        scalingFactor = viewParams.scale
        setDisplaySize(viewParams.width, viewParams.height, scalingFactor, paddingEnabled, NoopCallback(6))
    }

    /**
     * The offsets feed both the window-session location and the layout margins, so both are
     * reapplied.
     */
    override fun setOffset(x: Double, y: Double) {
        offsetX = x
        offsetY = y
        updateDisplayLocation()
        updateLayoutParams()
    }

    /**
     * If a display already exists, the listener is called at once with the view id, display id and
     * package; otherwise it is only stored.
     */
    override fun attachListener(packageName: String, listener: PackageCallback) {
        this.listener = listener
        this.packageName = packageName
        virtualDisplay?.let {
            listener.invoke(getViewId(), getDisplayId(), packageName)
        }
    }

    /**
     * Retargets the caller's event to the virtual display's id before handing it to the window
     * manager. Without a display, the event is dropped.
     */
    override fun injectTouch(event: MotionEvent) {
        virtualDisplay?.let {
            event.displayId = it.display.displayId
            windowManager.injectInputAfterTransactionsApplied(event, 0, true)
        }
    }

    /**
     * Mirrors only once: while mirrorControl is set, repeat calls return at once. On failure,
     * mirrorControl is cleared so a later call can retry, and the exception reaches the caller. On
     * success, the new layer is reparented under this view's surface control and shown in one
     * transaction.
     */
    override fun refresh() {
        if (mirrorControl != null) return
        val newMirror = SurfaceControl()
        mirrorControl = newMirror
        if (!windowManager.mirrorDisplay(getDisplayId(), newMirror)) {
            mirrorControl = null
            throw IllegalStateException("Failed to mirror virtual display")
        }
        val currentSurfaceControl = surfaceControl
        transaction.reparent(newMirror, currentSurfaceControl)
                   .show(newMirror)
                   .apply()
    }

    override fun hide() {
        virtualDisplay?.setDisplayState(false)
    }

    /**
     * After turning the display on, the current size and offset are reapplied to the layout and to
     * the display location.
     */
    override fun show() {
        virtualDisplay?.setDisplayState(true)
        updateLayoutParams()
        updateDisplayLocation()
    }

    protected fun finalize() {
        releaseResources()
    }

    /**
     * Only one pending callback is kept, so a second request made before the display exists
     * replaces the first. The texture id passed is always -1.
     */
    override fun requestTexture(callback: DisplayAddCallback) {
        if (virtualDisplay != null) {
            callback.invoke(getViewId(), getTextureId(), this)
        } else {
            pendingCallback = callback
        }
    }

    fun getCropRect(): Rect {
        return cropRect
    }

    fun setCropRect(rect: Rect) {
        cropRect = rect
    }

    /**
     * The offset is floored and the size rounded up, so the rect covers every partly covered
     * pixel. For example, offset (10.6, 4.2) with size 100.3 x 50 gives Rect(10, 4, 111, 54).
     */
    fun getPhysicalRect(): Rect {
        val left = floor(offsetX).toInt()
        val top = floor(offsetY).toInt()
        val right = ceil(widthDp).toInt() + left
        val bottom = ceil(heightDp).toInt() + top
        return Rect(left, top, right, bottom)
    }

    override fun getCurrentPackageName(): String? {
        return currentPackage
    }

    override fun getDisplayId(): Int {
        // Returns -1 while no display exists.
        return virtualDisplay?.display?.displayId ?: -1
    }

    fun getScalingFactor(): Double {
        return scalingFactor
    }

    fun getTextureId(): Int {
        return -1
    }

    override fun getTouchOffsetX(): Float {
        // On API level S_V2 the touch offsets are reported as zero; on every other level the
        // layout offset is used.
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) 0.0f else offsetX.toFloat()
    }

    override fun getTouchOffsetY(): Float {
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) 0.0f else offsetY.toFloat()
    }

    override fun getViewId(): Int {
        return viewParams.viewId
    }

    override fun sendKeyPress() {
        virtualDisplay?.let {
            val displayId = it.display.displayId
            val inputManager = InputManager.getInstance()
            // A down event followed by an up event forms one press. Both are injected
            // asynchronously, so this returns without waiting for delivery.
            var event = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
            inputManager.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
            event = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_UP, displayId)
            inputManager.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        }
    }

    override fun setCurrentPackageName(packageName: String?) {
        currentPackage = packageName
    }

    /**
     * Width and height always update, but padded is applied only together with a scale change. The
     * layout updates now, and a DelayedGeometryTask carrying onComplete and this view is posted to
     * the main thread to run 128 ms later.
     */
    override fun setDisplaySize(width: Double, height: Double, scale: Double, padded: Boolean, onComplete: ValueCallback) {
        widthDp = width
        heightDp = height
        if (scalingFactor != scale) {
            paddingEnabled = padded
            scalingFactor = scale
        }
        updateLayoutParams()
        context.mainThreadHandler.postDelayed(DelayedGeometryTask(6, onComplete, this), 128)
    }

    fun setViewId(id: Int) {}

    /**
     * The display is sized from the view's current pixel width and height rather than widthDp and
     * heightDp, and it uses the scaled density. The identity hash gives each view a distinct
     * display name. A null result is stored and logged, so a later call passes the guard and tries
     * again.
     */
    fun createVirtualDisplay() {
        if (virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }
        val width = getWidth()
        val height = getHeight()
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val displayName = "AppViewVirtualDisplay@${System.identityHashCode(this)}"
        val newVirtualDisplay = displayManager.createVirtualDisplay(
            displayName,
            width,
            height,
            scaledDisplayDensity,
            null,
            1289
        )
        virtualDisplay = newVirtualDisplay
        if (newVirtualDisplay == null) {
            Log.e("AppView", "Failed to initialize AppView")
            return
        }
        val newDisplayId = newVirtualDisplay.display.displayId
        windowManager.dontOverrideDisplayInfo(newDisplayId)
    }

    /**
     * Size is rounded up and margins rounded down, with one extra pixel per dimension when padding
     * is on. For example, width 99.2 and offset 5.7 with padding give width 101 and left margin 5.
     */
    fun updateLayoutParams() {
        val horizontalPad = if (paddingEnabled) 1 else 0
        val verticalPad = if (paddingEnabled) 1 else 0
        val width = ceil(widthDp).toInt() + horizontalPad
        val height = ceil(heightDp).toInt() + verticalPad
        val leftMargin = floor(offsetX).toInt()
        val topMargin = floor(offsetY).toInt()

        val windowManagerService = context.getSystemService(WindowManager::class.java)
        val metrics = DisplayMetrics()
        windowManagerService.defaultDisplay.getRealMetrics(metrics)

        val realHeight = metrics.heightPixels
        // An oversize view in either dimension only logs a warning; layout still proceeds.
        if (height > realHeight || width > metrics.widthPixels) {
            Log.w(
                "AppView",
                "Creating a virtual display of size: [$width, $height] may result in problems(https://github.com/flutter/flutter/issues/2897)." +
                "It is larger than the device screen size: [${metrics.widthPixels}, $realHeight]."
            )
        }

        invalidate()
        // Existing FrameLayout params are reused so their other fields survive; any other params
        // type is replaced.
        val layoutParams = getLayoutParams() as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(width, height)
        layoutParams.width = width
        layoutParams.height = height
        layoutParams.leftMargin = leftMargin
        layoutParams.topMargin = topMargin
        setLayoutParams(layoutParams)
    }

    fun releaseResources() {
        // The mirror is detached before the display is released. Clearing listener and packageName means
        // attachListener must be called again.
        holder.removeCallback(surfaceCallback)
        mirrorControl?.let {
            transaction.reparent(it, null).apply()
            mirrorControl = null
        }
        virtualDisplay?.release()
        virtualDisplay = null
        listener = null
        packageName = ""
    }

    /**
     * Moves the display content to the floored offset through the window session. A
     * RemoteException is logged and not rethrown.
     */
    fun updateDisplayLocation() {
        if (ready) {
            try {
                val checkedDisplays = checkNotNull(virtualDisplay)
                val displayId = checkedDisplays.display.displayId
                val windowSession = WindowManagerGlobal.getWindowSession()
                windowSession.updateDisplayContentLocation(
                    getWindow(),
                    floor(offsetX).toInt(),
                    floor(offsetY).toInt(),
                    displayId
                )
            } catch (e: RemoteException) {
                ErrorLogger.log(e)
            }
        }
    }

    override fun release() {
        releaseResources()
    }
}
