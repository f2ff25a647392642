/*
 * Construction registers the display listener on the main thread and calls initialize, which
 * creates the renderer and a VirtualDisplay sized from the content dimensions and the scaled
 * density. pause and resume detach and reattach the renderer's surface while turning the display
 * off and on, and input injection targets the display's ID. Most methods do nothing without a
 * display, and release frees the listener, the display and both renderers.
 */
package app.tethering

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.os.ServiceManager
import android.util.Log
import android.view.IWindowManager
import android.view.KeyEvent
import android.view.MotionEvent
import app.display2.KeyEventFactory
import app.view.ViewParams
import platform.PlatformContext
import virtualdisplay.IntCallback
import bridge.DisplayBridge
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Owns one VirtualDisplay and the renderer whose surface feeds it. recreateSurface swaps in a new
 * renderer but keeps the old one in previousRenderer until the display change follow-up, the next
 * recreateSurface, schedulePreviousRendererRelease or release frees it.
 */
class VirtualDisplayManager(
    val context: Context,
    viewParams: ViewParams,
    val surfaceFactory: PlatformContext
) {
    var virtualDisplay: VirtualDisplay? = null
    var currentRenderer: DisplayBridge? = null
    var previousRenderer: DisplayBridge? = null
    var releasePending = false
    var initialized = false
    /**
     * Multiplies the system densityDpi; a product that floors to 0 falls back to the unscaled
     * density.
     */
    var densityScale = viewParams.scale
    val displayManager: DisplayManager = context.getSystemService(DisplayManager::class.java)
    val displayListener: VirtualDisplayListener = VirtualDisplayListener(this)
    val inputManager: InputManager = InputManager.getInstance()
    val windowManager: IWindowManager =
        IWindowManager.Stub.asInterface(ServiceManager.getService("window"))

    var textureReadyCallback: IntCallback? = null
    var displayReadyCallback: IntCallback? = null
    var textureChangedCallback: IntCallback? = null
    /**
     * Adds one pixel to each dimension in initialize and recreateSurface.
     */
    var paddingEnabled = false

    var contentWidth = viewParams.width
    var contentHeight = viewParams.height

    init {
        // Registered before initialize, so the listener is already in place when the display is
        // created.
        displayManager.registerDisplayListener(
            displayListener,
            context.getMainThreadHandler()
        )
        initialize()
    }

    /**
     * Does nothing before a display exists. Example: content of 320.5 x 240.0 without padding
     * gives a 321 x 240 renderer and display size.
     */
    fun recreateSurface() {
        if (virtualDisplay != null) {
            val offset = if (paddingEnabled) 1 else 0
            val width = ceil(contentWidth).toInt() + offset
            val height = ceil(contentHeight).toInt() + offset
            // A renderer an earlier call replaced is freed now; this one is kept until the display
            // change follow-up, schedulePreviousRendererRelease or release() frees it.
            previousRenderer?.release()
            previousRenderer = currentRenderer
            currentRenderer = surfaceFactory.invoke().also {
                it.setSize(width, height)
            }
            // The display is switched to the new surface before it is resized, and the renderer
            // just replaced stays alive until it is released later.
            virtualDisplay?.setSurface(currentRenderer?.getSurface())

            // The listener is registered again, with the same handler, on each call.
            displayManager.registerDisplayListener(
                displayListener,
                context.getMainThreadHandler()
            )

            virtualDisplay?.let { display ->
                val baseDensity = context.getResources().getDisplayMetrics().densityDpi
                val scaledDensity = floor(
                    baseDensity * densityScale
                )
                    .toInt()
                // Uses the same zero fallback as initialize: densityDpi 160 at scale 0.001 floors
                // to 0, so 160 is used.
                display.resize(
                    width,
                    height,
                    if (scaledDensity == 0) baseDensity else scaledDensity
                )
            }
        }
    }

    /**
     * The display is created with a null surface, so the new renderer's surface is attached only
     * by resume or recreateSurface. A failure is logged and leaves virtualDisplay null.
     */
    fun initialize() {
        if (virtualDisplay != null) {
            throw IllegalStateException("Trying to initialize for the second time.")
        }
        val offset = if (paddingEnabled) 1 else 0
        val width = ceil(contentWidth).toInt() + offset
        val height = ceil(contentHeight).toInt() + offset
        currentRenderer = surfaceFactory.invoke().also {
            it.setSize(width, height)
        }
        val name = "VirtualDisplayManager@" + System.identityHashCode(this)
        val baseDensity = context.getResources().getDisplayMetrics().densityDpi
        val scaledDensity = floor(
            baseDensity * densityScale
        )
            .toInt()
        val density = if (scaledDensity == 0) baseDensity else scaledDensity
        // Public, own-content-only, destroy-content-on-removal and trusted display.
        val flags = 1289
        virtualDisplay = displayManager.createVirtualDisplay(
            name,
            width,
            height,
            density,
            null,
            flags
        )

        if (virtualDisplay == null) {
            Log.e("VirtualDisplayManager", "Failed to initialize AppView")
            return
        }
        windowManager.dontOverrideDisplayInfo(virtualDisplay!!.getDisplay().displayId)
    }

    /**
     * The surface is detached before the display is turned off; resume turns it on first and then
     * reattaches.
     */
    fun pause() {
        if (virtualDisplay != null) {
            virtualDisplay!!.setSurface(null)
            virtualDisplay!!.setDisplayState(false)
        }
    }

    fun resume() {
        if (virtualDisplay != null) {
            virtualDisplay!!.setDisplayState(true)
            virtualDisplay!!.setSurface(currentRenderer?.getSurface())
        }
    }

    /**
     * Coalesces requests: while a release is pending, further calls return at once, and a single
     * task runs 256 ms later. If release() has cleared the display by then, the task leaves
     * previousRenderer alone, since release has already freed it.
     */
    fun schedulePreviousRendererRelease() {
        if (releasePending) {
            return
        }
        releasePending = true
        context.getMainThreadHandler().postDelayed({
            releasePending = false
            if (virtualDisplay == null) {
                return@postDelayed
            }
            previousRenderer?.release()
            previousRenderer = null
        }, 256)
    }

    /**
     * Injects a down event and then an up event for the same key into this display, both
     * asynchronously.
     */
    fun sendKeyPress() {
        if (virtualDisplay == null) {
            return
        }
        val displayId = virtualDisplay!!.getDisplay().displayId
        val keyDown = KeyEventFactory.createKeyEvent(
            KeyEvent.ACTION_DOWN, displayId
        )
        inputManager.injectInputEvent(keyDown, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
        val keyUp = KeyEventFactory.createKeyEvent(
            KeyEvent.ACTION_UP, displayId
        )
        inputManager.injectInputEvent(keyUp, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    fun finalize() {
        release()
    }

    /**
     * The listener is removed first and the surface is detached before the display is released.
     * Because every field is set to null, a second call only unregisters the listener again.
     */
    fun release() {
        displayManager.unregisterDisplayListener(displayListener)
        if (virtualDisplay != null) {
            virtualDisplay!!.setSurface(null)
            virtualDisplay!!.release()
        }
        virtualDisplay = null
        if (currentRenderer != null) {
            currentRenderer!!.release()
        }
        currentRenderer = null
        if (previousRenderer != null) {
            previousRenderer!!.release()
        }
        previousRenderer = null
    }

    /**
     * Sets the display ID on the caller's MotionEvent itself before injecting it; events are
     * dropped when there is no display.
     */
    fun injectMotionEvent(event: MotionEvent) {
        if (virtualDisplay == null) {
            return
        }
        event.setDisplayId(virtualDisplay!!.getDisplay().displayId)
        windowManager.injectInputAfterTransactionsApplied(event, 0)
    }
}
