/*
 * Owns one VirtualDisplay that is backed by a DisplayBridge surface from the supplied factory. The
 * display is sized from the view parameters, and its density is the host display's density scaled
 * by a factor. The constructor creates the display. resize() swaps in a new surface and resizes
 * the display, scheduleResize() posts a delayed resize at most once while one is pending, and
 * attachSurface/detachSurface switch output on and off without destroying the display. Input is
 * injected into the virtual display by stamping its display id on each event. release()
 * unregisters the listener and frees the display and both surfaces, and finalize also calls it.
 */
package app.display2

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.util.Log
import android.view.IWindowManager
import android.view.KeyEvent
import android.view.InputDevice
import android.view.MotionEvent
import app.view.ViewParams
import platform.PlatformContext
import bridge.DisplayBridge
import virtualdisplay.IntCallback
import kotlin.math.ceil
import kotlin.math.floor

class VirtualDisplayManager(
    @JvmField
    val context: Context,
    viewParams: ViewParams,
    val surfaceFactory: PlatformContext
) {
    @JvmField
    var virtualDisplay: VirtualDisplay? = null
    @JvmField
    val displayManager: DisplayManager = context.getSystemService(DisplayManager::class.java)
    @JvmField
    val displayListener: DisplayStateListener = DisplayStateListener(this)
    val inputManager: InputManager = InputManager.getInstance()
    val windowManager: IWindowManager =
        IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
    /**
     * The three values below are the density factor and the logical size. Sizes are rounded up, so
     * a width of 100.2 becomes 101 pixels.
     */
    var densityScale: Double = viewParams.scale
    var baseWidth: Double = viewParams.width
    var baseHeight: Double = viewParams.height
    /**
     * Set by scheduleResize so that calls made while a resize is pending post nothing more.
     */
    var resizePending: Boolean = false
    @JvmField
    var previousSurface: DisplayBridge? = null
    @JvmField
    var surface: DisplayBridge? = null
    @JvmField
    var initialized: Boolean = false
    /**
     * When set, each dimension gets one extra pixel after rounding up.
     */
    var usePadding: Boolean = false

    @JvmField
    var textureReadyCallback: IntCallback? = null
    @JvmField
    var displayReadyCallback: IntCallback? = null
    @JvmField
    var textureChangedCallback: IntCallback? = null

    init {
        this.displayManager.registerDisplayListener(this.displayListener, this.context.mainThreadHandler)

        if (this.virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }

        var finalWidth = ceil(this.baseWidth).toInt()
        var finalHeight = ceil(this.baseHeight).toInt()

        if (this.usePadding) {
            finalWidth++
            finalHeight++
        }

        val newSurface = this.surfaceFactory()
        this.surface = newSurface
        newSurface.setSize(finalWidth, finalHeight)

        val name = "VirtualDisplayManager@${System.identityHashCode(this)}"

        // Example: a host density of 440 and a scale of 0.5 give 220. A scale that floors to 0,
        // such as 440 × 0.001 = 0.44, falls back to the host density, because createVirtualDisplay
        // needs a positive density.
        var densityDpi = floor(((this.context.resources.displayMetrics.densityDpi.toDouble()) * this.densityScale)).toInt()

        if (densityDpi == 0) {
            densityDpi = this.context.resources.displayMetrics.densityDpi
        }

        // The display is created with no surface, so nothing is shown on it until resize() or
        // attachSurface() hands it one.
        this.virtualDisplay = this.displayManager.createVirtualDisplay(
            name,
            finalWidth,
            finalHeight,
            densityDpi,
            null,
            VIRTUAL_DISPLAY_FLAGS
        )

        // A failure is only logged; after that, the methods that check virtualDisplay return
        // early.
        if (this.virtualDisplay == null) {
            Log.e("VirtualDisplayManager", "Failed to initialize AppView")
        }
    }

    fun resize() {
        if (this.virtualDisplay == null) {
            return
        }

        // Computes the size the same way as the constructor, so that resizing with unchanged
        // parameters gives the same dimensions.
        var finalWidth = ceil(this.baseWidth).toInt()
        var finalHeight = ceil(this.baseHeight).toInt()

        if (this.usePadding) {
            finalWidth++
            finalHeight++
        }

        // A surface an earlier resize replaced is freed now; this one is kept in previousSurface
        // until the display change follow-up or release() frees it.
        this.previousSurface?.release()
        this.previousSurface = this.surface

        val newSurface = this.surfaceFactory()
        this.surface = newSurface
        newSurface.setSize(finalWidth, finalHeight)

        // The new surface is set on the display before the resize call, and the density is
        // recomputed from the current densityScale.
        this.virtualDisplay?.setSurface(this.surface?.getSurface())

        this.displayManager.registerDisplayListener(this.displayListener, this.context.mainThreadHandler)

        this.virtualDisplay?.apply {
            var densityDpi = floor(((this@VirtualDisplayManager.context.resources.displayMetrics.densityDpi.toDouble()) * this@VirtualDisplayManager.densityScale)).toInt()

            if (densityDpi == 0) {
                densityDpi = this@VirtualDisplayManager.context.resources.displayMetrics.densityDpi
            }

            this@apply.resize(finalWidth, finalHeight, densityDpi)
        }
    }

    fun detachSurface() {
        // Detaching clears the surface and then turns the display off. attachSurface does the
        // reverse: it turns the display on, then hands back the current surface.
        this.virtualDisplay?.surface = null
        this.virtualDisplay?.setDisplayState(false)
    }

    fun attachSurface() {
        this.virtualDisplay?.setDisplayState(true)
        this.virtualDisplay?.setSurface(this.surface?.getSurface())
    }

    fun scheduleResize() {
        if (this.resizePending) {
            return
        }

        this.resizePending = true

        // Example: three calls within 256 ms post a single VirtualDisplayRunnable, and later calls
        // do nothing until resizePending is cleared.
        this.context.mainThreadHandler.postDelayed(VirtualDisplayRunnable(this, 0), 256L)
    }

    fun sendKeyTap() {
        val vd = this.virtualDisplay ?: return

        // Both key events are aimed at this virtual display's id and are injected asynchronously,
        // so the call does not wait for them to be delivered.
        val displayId = vd.display.displayId

        val downEvent = KeyEventFactory.createKeyEvent(
            KeyEvent.ACTION_DOWN,
            displayId
        )

        this.inputManager.injectInputEvent(downEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)

        val upEvent = KeyEventFactory.createKeyEvent(
            KeyEvent.ACTION_UP,
            displayId
        )

        this.inputManager.injectInputEvent(upEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    fun release() {
        // The listener is unregistered first, and the display's surface is cleared before the
        // display itself is released. Because the fields are nulled afterwards, a second call only
        // unregisters the listener again.
        this.displayManager.unregisterDisplayListener(this.displayListener)

        this.virtualDisplay?.apply {
            this.surface = null
        }

        this.virtualDisplay?.apply {
            this.release()
        }

        this.virtualDisplay = null

        this.surface?.release()
        this.surface = null

        this.previousSurface?.release()
        this.previousSurface = null
    }

    @Suppress("deprecation")
    protected fun finalize() {
        this.release()
    }

    fun injectMotionEvent(event: MotionEvent) {
        val vd = this.virtualDisplay ?: return

        // The caller's event is changed in place to target this display.
        event.displayId = vd.display.displayId

        // Window transactions are synced before ACTION_DOWN (and for mouse events), and
        // again after ACTION_UP.
        val isDown = (event.action == MotionEvent.ACTION_DOWN || event.isFromSource(InputDevice.SOURCE_MOUSE))

        val isUp = event.action == MotionEvent.ACTION_UP

        if (isDown) {
            windowManager.syncInputTransactions(true)
        }

        this.inputManager.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)

        if (isUp) {
            windowManager.syncInputTransactions(true)
        }
    }

    companion object {
        private const val VIRTUAL_DISPLAY_FLAGS = 1289
    }
}
