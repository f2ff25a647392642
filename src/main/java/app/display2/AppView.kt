/*
 * Shows another app's output in a SurfaceView by backing it with a VirtualDisplay that renders
 * into the view's surface. The display is created only when AppViewSurfaceCallback sees the
 * surface appear; until then, texture and package listeners are stored and run later. Size, offset
 * and scale are kept as doubles, and updateLayout turns them into FrameLayout margins and size,
 * rounding size up and offsets down. Touch and key events are injected into the virtual display by
 * its id. release detaches the surface callback and frees the display.
 */
package app.display2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.Surface
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import app.function.PackageCallback
import app.view.AppViewHost
import app.view.ViewParams
import callbacks.ValueCallback
import common.NoopCallback
import tasks.DelayedGeometryTask
import virtualdisplay.DisplayAddCallback
import kotlin.math.ceil
import kotlin.math.floor

@SuppressLint("ViewConstructor")
class AppView constructor(context: Context, val config: ViewParams) :
    SurfaceView(context, null), AppViewHost {
    public override fun getViewId(): Int
        = config.viewId

    /**
     * Always -1; this value is what requestTexture and the surface callback pass to
     * DisplayAddCallback.
     */
    public val textureId: Int
        get(){
            return -1
        }
    /**
     * Null until initialize succeeds and again after release; attachListener, requestTexture and
     * the input methods check it first.
     */
    var virtualDisplay: VirtualDisplay? = null
    var packageListener: PackageCallback? = null
    /**
     * Set only while no display exists; the surface callback invokes it once after initialize and
     * then clears it.
     */
    var pendingCallback: DisplayAddCallback? = null
    /**
     * When true, updateLayout adds one pixel to each dimension.
     */
    private var extraPadding = false
    private var contentWidth: Double
    private var contentHeight: Double
    private var offsetX: Double
    private var offsetY: Double
    private var currentPackage: String? = null
    override fun getCurrentPackageName(): String? = currentPackage
    override fun setCurrentPackageName(packageName: String?) {
        currentPackage = packageName
    }

    var touchEnabled = false
    private val surfaceCallback = AppViewSurfaceCallback(this)
    var scalingFactor: Double = 1.0
        private set
    var packageName = ""
    private val inputManager = InputManager.getInstance()
    private val windowManagerService = WindowManagerGlobal.getWindowManagerService()
    override fun getTouchOffsetX() = 0.0f
    override fun getTouchOffsetY() = 0.0f
    private val baseDisplayDensity: Int
        get() {
            return context.resources.displayMetrics.densityDpi
        }
    private val scaledDisplayDensity: Int
        get() {
            // Rounds down; for example 401 dpi at scale 0.5 gives 200.5, stored as 200.
            return floor(baseDisplayDensity * scalingFactor).toInt()
        }
    var cropRect: Rect = Rect()

    /**
     * The surface callback is added before any surface exists, so the first surfaceCreated is what
     * creates the display.
     */
    init {
        holder.addCallback(surfaceCallback)
        contentWidth = 0.0
        contentHeight = contentWidth
        offsetY = contentHeight
        offsetX = offsetY
        // Since scalingFactor already equals config.scale here, the setDisplaySize call below
        // finds no change and leaves extraPadding false.
        scalingFactor = config.scale

        setDisplaySize(
            config.width,
            config.height,
            scalingFactor,
            extraPadding,
            NoopCallback(7)
        )

    }

    /**
     * Offsets become the left and top margins on the next layout pass, which runs at once.
     */
    override fun setOffset(x: Double, y: Double) {
        offsetX = x
        offsetY = y
        updateLayout()
    }

    /**
     * Only one listener is kept; if the display already exists it fires immediately, otherwise the
     * surface callback fires it after initialize.
     */
    public override fun attachListener(packageName: String, callback: PackageCallback) {
        packageListener = callback
        this.packageName = packageName
        if (virtualDisplay != null)
            callback.invoke(viewId, displayId, packageName)
    }

    @TargetApi(Build.VERSION_CODES.S)
    public override fun injectTouch(event: MotionEvent) {
        val activeDisplay = virtualDisplay ?: return
        event.displayId = activeDisplay.display.displayId
        val isDown=event.action==MotionEvent.ACTION_DOWN||event.isFromSource(
            InputDevice.SOURCE_MOUSE)
        val isUp=event.action==MotionEvent.ACTION_UP
        if(isDown) {
            windowManagerService.syncInputTransactions(true)
        }
        this.inputManager.injectInputEvent(
            event,
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
        if(isUp) {
            windowManagerService.syncInputTransactions(true)
        }
    }

    /**
     * The virtual display is turned off as well as the view hidden; show reverses both and re-lays
     * out.
     */
    override fun hide() {
        virtualDisplay?.setDisplayState(false)
        visibility = GONE
    }

    override fun show() {
        virtualDisplay?.setDisplayState(true)
        this.visibility = VISIBLE
        updateLayout()
    }

    fun setViewId(viewId: Int) {
    }

    fun finalize() {
        holder.removeCallback(this.surfaceCallback)
        virtualDisplay?.release()
        virtualDisplay = null
        packageListener = null
        packageName = ""
    }

    override fun requestTexture(callback: DisplayAddCallback) {
        if (virtualDisplay != null) {
            callback.invoke(viewId, textureId, this)
        } else
            pendingCallback = callback
    }

    @TargetApi(Build.VERSION_CODES.S)
    override fun sendKeyPress() {
        val displayId = (virtualDisplay ?: return).display.displayId
        val keyDown = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
        val manager=this.inputManager
        manager.injectInputEvent(keyDown, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        val keyUp = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_UP, displayId)
        manager.injectInputEvent(keyUp, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    /**
     * Size is always stored, but extraPadding and the scale change only when the scale differs, so
     * a call with the same scale and a new padding flag keeps the old flag. After layout,
     * DelayedGeometryTask holding the callback is posted on the main thread with a 128 ms delay.
     */
    override fun setDisplaySize(
        width: Double,
        height: Double,
        scalingFactor: Double,
        extraPadding: Boolean,
        callback: ValueCallback
    ) {
        contentWidth = width
        contentHeight = height
        if (this.scalingFactor != scalingFactor) {
            this.extraPadding = extraPadding
            this.scalingFactor = scalingFactor
        }
        updateLayout()
        context.mainThreadHandler.postDelayed(
            DelayedGeometryTask(7, callback, this),
            128
        )
    }

    private fun updateLayout() {
        // Example: width 100.2 with extraPadding gives 101 + 1 = 102; offset 10.7 gives margin 10.
        var w = ceil(contentWidth).toInt() + if (extraPadding) 1 else 0
        var h = ceil(contentHeight).toInt() + if (extraPadding) 1 else 0
        val x = floor(offsetX).toInt()
        val y = floor(offsetY).toInt()
        val wm: WindowManager = context.getSystemService(WindowManager::class.java)
        var windowMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(windowMetrics)
        // Sizes larger than the default display's real metrics are only logged; the layout still
        // uses them.
        if (h > windowMetrics.heightPixels || w > windowMetrics.widthPixels)
            Log.w(
                "AppView",
                "Creating a virtual display of size: [$w, $h] may result in problems(https://github.com/flutter/flutter/issues/2897)." +
                        "It is larger than the device screen size: [${windowMetrics.widthPixels}, ${windowMetrics.heightPixels}]."
            )
        invalidate()
        // Existing FrameLayout params are reused, or new ones created, and reassigned so the
        // change is applied.
        var params = layoutParams as? FrameLayout.LayoutParams
        if (params == null) {
            params = FrameLayout.LayoutParams(w, h)
        }
        params.width = w
        params.height = h
        params.topMargin = y
        params.leftMargin = x
        layoutParams = params
    }

    public override fun getDisplayId(): Int
        = virtualDisplay?.display?.displayId?:-1

    /**
     * Same rounding as updateLayout without the padding pixel; offset (10.7, 5.2) and size (100.2,
     * 50.0) give Rect(10, 5, 111, 55).
     */
    val physicalRect: Rect
        get(){
            var offX=floor(this.offsetX).toInt()
            var offY=floor(this.offsetY).toInt()
            var w=ceil(this.contentWidth).toInt()
            var h=ceil(this.contentHeight).toInt()
            return Rect(offX, offY, offX+w, offY+h)
        }

    /**
     * Removing the surface callback first stops a later surfaceCreated from building a new display
     * for a released view.
     */
    override fun release() {
        holder.removeCallback(surfaceCallback)
        virtualDisplay?.release()
        virtualDisplay = null
        packageListener = null
        packageName = "";
    }

    companion object {
        @JvmStatic
        fun scaledDensityOf(view:AppView):Int{
            return view.scaledDisplayDensity
        }

        /**
         * Throws on a second call while a display exists. The display takes the view's current
         * pixel size and scaled density, and its name carries the view's identity hash. A null
         * result is only logged, so the view stays without a display.
         */
        @JvmStatic
        fun initialize(view:AppView, surface:Surface){
            if (view.virtualDisplay != null)
                throw IllegalStateException("Trying to initialize for the second time.")
            val w = view.width
            val h = view.height
            val dm: DisplayManager = view.context.getSystemService(DisplayManager::class.java)
            view.virtualDisplay = dm.createVirtualDisplay(
                "AppViewVirtualDisplay@${System.identityHashCode(view)}",
                w, h, view.scaledDisplayDensity, surface,
                1289
            )
            if(view.virtualDisplay==null) {
                Log.e("AppView", "Failed to initialize AppView")
            }
        }
    }
}
