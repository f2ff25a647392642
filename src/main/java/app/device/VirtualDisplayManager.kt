/*
 * Runs a virtual display backed by surfaces from the supplied factory, sized from the view
 * parameters, and routes key and touch input into it. Construction registers a display listener on
 * the main-thread handler and then creates the display once. resizeDisplay swaps in a new surface
 * while keeping the previous one alive, then resizes the display; scheduleDelayedUpdate coalesces
 * resize requests into a single delayed call. pauseDisplay and resumeDisplay detach and reattach
 * the current surface, and release frees the display, both surfaces and the listener.
 */
package app.device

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
import bridge.DisplayBridge
import virtualdisplay.IntCallback
import kotlin.math.ceil
import kotlin.math.floor

class VirtualDisplayManager(
    val context: Context,
    params: ViewParams,
    val surfaceFactory: PlatformContext
) {

    val displayManager: DisplayManager = context.getSystemService(DisplayManager::class.java)
    val displayListener = VirtualDisplayListener(this)
    val inputManager = InputManager.getInstance()
    var virtualDisplay: VirtualDisplay? = null
    val windowManager: IWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"))

    /**
     * These sizes may be fractional; every use rounds them up with ceil before sizing a surface or
     * the display.
     */
    var baseWidth = params.width;
    var baseHeight = params.height;
    var baseDpiScale = params.scale;

    var currentSurface: DisplayBridge? = null
    var previousSurface: DisplayBridge? = null

    var textureReadyCallback: IntCallback? = null
    var displayReadyCallback: IntCallback? = null
    var textureChangedCallback: IntCallback? = null
    /**
     * scheduled stays true while a delayed resize is pending; paddingEnabled adds 1 to both width
     * and height.
     */
    var scheduled = false
    var paddingEnabled = false
    var initialized = false

    init {
        displayManager.registerDisplayListener(
            displayListener,
            context.mainThreadHandler
        )
        initialize()
    }

    fun initialize() {
        // A failed creation leaves virtualDisplay null, so this check passes again on a retry.
        check(virtualDisplay == null) {
            "Trying to initialize for the second time."
        }

        // For example, baseWidth 800.4 with padding on gives ceil 801 plus 1, so 802.
        val paddingOffset = if (paddingEnabled) 1 else 0
        val currentWidth = (ceil(baseWidth).toInt() + paddingOffset)
        val currentHeight = (ceil(baseHeight).toInt() + paddingOffset)

        // Create a surface sized for the display.
        currentSurface = surfaceFactory.invoke().apply {
            setSize(currentWidth, currentHeight)
        }

        // Calculate DPI
        val newDisplayName = "VirtualDisplayManager@${System.identityHashCode(this)}"
        // For example, density 320 and scale 0.5 give 160; a product below 1, such as 320 times
        // 0.001, floors to 0 and falls back to the full device density.
        val calculatedDpi = floor(context.resources.displayMetrics.densityDpi * baseDpiScale).toInt()
        val newDpi = if (calculatedDpi == 0) context.resources.displayMetrics.densityDpi else calculatedDpi

        virtualDisplay = displayManager.createVirtualDisplay(
            newDisplayName,
            currentWidth,
            currentHeight,
            newDpi,
            null,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL
        )

        val display = virtualDisplay
        if (display == null) {
            Log.e("VirtualDisplayManager", "Failed to initialize AppView")
            return
        }
        windowManager.dontOverrideDisplayInfo(display.display.displayId)
    }

    fun pauseDisplay() {
        // The surface is detached before the display is turned off; resumeDisplay uses the reverse
        // order and turns the display on before attaching.
        virtualDisplay?.setSurface(null)
        virtualDisplay?.setDisplayState(false)
    }

    fun resumeDisplay() {
        virtualDisplay?.setDisplayState(true)
        virtualDisplay?.setSurface(currentSurface?.getSurface())
    }


    fun resizeDisplay() {
        // Does nothing until initialize has created the display.
        if (virtualDisplay != null) {
            val paddingOffset = if (paddingEnabled) 1 else 0
            val currentWidth = (ceil(baseWidth).toInt() + paddingOffset)
            val currentHeight = (ceil(baseHeight).toInt() + paddingOffset)

            // A surface an earlier resize replaced is freed now; this one is kept until the display
            // change follow-up or release() frees it.
            previousSurface?.release()
            previousSurface = currentSurface
            currentSurface = surfaceFactory.invoke().apply {
                setSize(currentWidth, currentHeight)
            }
            // From here the display renders to the new surface, while the old one stays referenced
            // in previousSurface.
            virtualDisplay?.setSurface(currentSurface?.getSurface())

            displayManager.registerDisplayListener(
                displayListener,
                context.mainThreadHandler
            )

            virtualDisplay?.let { vd ->
                val calculatedDpi = floor(context.resources.displayMetrics.densityDpi * baseDpiScale).toInt()
                val newDpi = if (calculatedDpi == 0) context.resources.displayMetrics.densityDpi else calculatedDpi
                // Uses the same zero-density fallback as initialize.
                vd.resize(currentWidth, currentHeight, newDpi)
            }
        }
    }

    fun scheduleDelayedUpdate() {
        // Further calls inside the 256 ms window post nothing, so a burst of requests produces a
        // single resize.
        if (scheduled) {
            return
        }

        scheduled = true

        context.mainThreadHandler.postDelayed(
            {
                scheduled = false
                // The posted resize always runs with padding off, removing the extra 1 from both
                // sides.
                paddingEnabled = false
                resizeDisplay()
            },
            256
        )
    }

    fun sendKeyPress() {
        // With no display yet, the key press is dropped.
        val targetDisplayId = (virtualDisplay ?: return).display.displayId
        // A down followed by an up on the same display forms one press; async mode returns without
        // waiting for dispatch.
        inputManager.injectInputEvent(
            KeyEventFactory.createKeyEvent(KeyEvent.ACTION_DOWN, targetDisplayId),
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
        inputManager.injectInputEvent(
            KeyEventFactory.createKeyEvent(KeyEvent.ACTION_UP, targetDisplayId),
            InputManager.INJECT_INPUT_EVENT_MODE_ASYNC
        )
    }

    @Suppress("deprecation")
    fun finalize() {
        release()
    }

    fun release() {
        // The surface is detached before the display is released, and each field is nulled, so a
        // second call only unregisters the listener again.
        displayManager.unregisterDisplayListener(displayListener)

        virtualDisplay?.setSurface(null)
        virtualDisplay?.release()
        virtualDisplay = null

        currentSurface?.release()
        currentSurface = null

        previousSurface?.release()
        previousSurface = null
    }

    fun injectMotionEvent(event: MotionEvent) {
        val displayId = (virtualDisplay ?: return).display.displayId
        // Overwrites the caller's event in place, so its display ID stays changed after this
        // returns.
        event.displayId = displayId
        windowManager.injectInputAfterTransactionsApplied(event, 0)
    }
}
