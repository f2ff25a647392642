/*
 * Owns a virtual display backed by surfaces from surfaceFactory, sized from width, height and
 * densityScale, and a listener for display changes. The constructor registers the listener and
 * creates the display at once. resize swaps in a new surface and resizes the display, keeping the
 * replaced surface in previousSurface, and scheduleResize coalesces resize requests. release, also
 * called from finalize, unregisters the listener and frees the display and both surfaces.
 */
package app.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.view.IWindowManager
import android.view.KeyEvent
import android.view.MotionEvent
import app.display2.KeyEventFactory
import app.view.ViewParams
import bridge.DisplayBridge
import platform.PlatformContext
import virtualdisplay.IntCallback
import kotlin.math.ceil
import kotlin.math.floor

class VirtualDisplayManager(
    val context : Context,
    viewParams : ViewParams,
    val surfaceFactory : PlatformContext
) {

    val displayManager = context.getSystemService(DisplayManager::class.java)
    val displayListener = DisplayListenerImpl(this)
    val inputManager = InputManager.getInstance()
    val windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"))

    var densityScale: Double = viewParams.scale
    var width: Double = viewParams.width
    var height: Double = viewParams.height
    var surface: DisplayBridge? = null
    var virtualDisplay : VirtualDisplay? = null

    var resizeScheduled = false
    var initialized = false
    var padded = false // Adds one pixel to each dimension when set
    var previousSurface : DisplayBridge? = null
    var textureReadyCallback : IntCallback? = null
    var textureChangedCallback : IntCallback? = null
    var displayReadyCallback : IntCallback? = null

    init {
        displayManager.registerDisplayListener(displayListener, context.mainThreadHandler)
        initialize()
    }

    /**
     * Pixel size is the value rounded up plus padding: width 320.4 gives 321, or 322 when padded.
     * The dpi is densityDpi times densityScale, floored. If that floors to 0 (for example 0.001 at
     * 160 dpi gives 0.16), the unscaled densityDpi is used.
     */
    private fun initialize() {
        if (virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }
        val horizontalPadding = if (padded) 1 else 0
        val verticalPadding = horizontalPadding

        val physicalWidth = ceil(width).toInt() + horizontalPadding
        val physicalHeight = ceil(height).toInt() + verticalPadding

        // A surface is created and sized here, but the display is created with a null surface.
        // resize and resumeDisplay are the calls that attach one.
        val createdSurface = surfaceFactory.invoke()
        surface = createdSurface
        createdSurface.setSize(physicalWidth, physicalHeight)

        val displayName = "VirtualDisplayManager@${System.identityHashCode(this)}"

        val displayMetrics = context.resources.displayMetrics
        var dpi = floor(displayMetrics.densityDpi * densityScale).toInt()
        if (dpi == 0) {
            dpi = displayMetrics.densityDpi
        }

        virtualDisplay = displayManager.createVirtualDisplay(displayName, physicalWidth, physicalHeight, dpi, null, 1289)
    }

    /**
     * Does nothing without a display. Otherwise the display is given the new surface first, then
     * resized to the same physical size with a recomputed dpi.
     */
    fun resize() {
        virtualDisplay?.let {
            val horizontalPadding = if (padded) 1 else 0
            val verticalPadding = horizontalPadding

            val physicalWidth = ceil(width).toInt() + horizontalPadding
            val physicalHeight = ceil(height).toInt() + verticalPadding

            // A surface an earlier resize replaced is freed now; this one is kept in previousSurface
            // until the display change follow-up or release() frees it.
            previousSurface?.release()
            previousSurface = surface

            val newSurface = surfaceFactory.invoke()
            surface = newSurface
            newSurface.setSize(physicalWidth, physicalHeight)
            it.setSurface(surface?.getSurface())

            displayManager.registerDisplayListener(displayListener, context.mainThreadHandler)

            virtualDisplay?.let { vd ->
                val displayMetrics = context.resources.displayMetrics
                var dpi = floor(displayMetrics.densityDpi * densityScale).toInt()
                if (dpi == 0) {
                    dpi = displayMetrics.densityDpi
                }
                vd.resize(physicalWidth, physicalHeight, dpi)
            }
        }
    }

    fun suspendDisplay() {
        // The surface is detached before the display is turned off. resumeDisplay reverses that
        // order, turning the display on before reattaching the current surface.
        virtualDisplay?.setSurface(null)
        virtualDisplay?.setDisplayState(false)
    }

    fun resumeDisplay() {
        virtualDisplay?.setDisplayState(true)
        virtualDisplay?.setSurface(surface?.getSurface())
    }

    /**
     * Requests are coalesced: until resizeScheduled is reset, further calls do nothing. The
     * single task runs 256 ms later on the main thread.
     */
    fun scheduleResize() {
        if (resizeScheduled) return
        resizeScheduled = true
        context.mainThreadHandler.postDelayed(ScheduledDisplayTask(this, 0), 256)
    }

    fun sendKeyPress() {
        virtualDisplay?.let {
            val displayId = it.display.displayId
            var keyEvent = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_DOWN, displayId)
            inputManager.injectInputEvent(keyEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
            keyEvent = KeyEventFactory.createKeyEvent(KeyEvent.ACTION_UP, displayId)
            inputManager.injectInputEvent(keyEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        }
    }

    /**
     * Each step checks for null, so a second call, such as finalize after an explicit release,
     * only unregisters the listener again.
     */
    fun release() {
        displayManager.unregisterDisplayListener(displayListener)

        virtualDisplay?.setSurface(null)
        virtualDisplay?.release()
        virtualDisplay = null

        surface?.release()
        surface = null

        previousSurface?.release()
        previousSurface = null
    }

    protected fun finalize() {
        release()
    }

    /**
     * Changes the caller's event to this display's id before injection; without a display, the
     * event is ignored.
     */
    fun injectMotionEvent(event: MotionEvent) {
        virtualDisplay?.let {
            event.displayId = it.display.displayId
            windowManager.injectInputAfterTransactionsApplied(event, 0, true)
        }
    }
}
