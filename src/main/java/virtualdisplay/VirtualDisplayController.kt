/*
 * Shows Android app views inside Flutter through per-platform display hosts chosen from the
 * running SDK. createDisplay builds a host and requests its texture, which registers it through
 * DisplayAddCallback. It then attaches the host to the FlutterView. dispatchTouchEvent rebuilds
 * Flutter touch data into MotionEvents for that host, and disposeDisplay tears it down. All three
 * share displayViews, keyed by view id.
 */
package virtualdisplay

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import platform.PlatformContext
import app.icon.TextureHelper
import app.sdk.SdkVersionHelper
import app.view.AppViewHost
import app.view.AppViewRegistry
import app.view.SurfaceViewHolder
import app.view.ViewParams
import com.example.car_launcher.MainActivity
import io.flutter.embedding.android.AndroidTouchProcessor
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.MotionEventTracker
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel

class VirtualDisplayController(
    context: MainActivity,
    val textureHelper: TextureHelper,
    val renderer: FlutterRenderer,
    val useHybrid: Boolean
) {
    val context: Context = context

    /**
     * An entry is added as soon as the texture is requested, whether or not DisplayAddCallback has
     * run, and a second create for the same id throws.
     */
    val displayViews = HashMap<Int, AppViewHost>()

    /**
     * Must be set before createDisplay or disposeDisplay runs, and its view's parent must be the
     * FlutterView or the casts there throw.
     */
    lateinit var mSurfaceViewHolder: SurfaceViewHolder

    val motionEventTracker: MotionEventTracker = MotionEventTracker.getInstance()

    /**
     * Maps the SDK level to a code from 4 to 7, with S and S_V2 sharing 6; createDisplay picks the
     * host type from this code, and any other SDK throws during construction.
     */
    val sdkVersionHelper = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> SdkVersionHelper(context, 4)
        Build.VERSION_CODES.R -> SdkVersionHelper(context, 5)
        Build.VERSION_CODES.S -> SdkVersionHelper(context, 6)
        Build.VERSION_CODES.S_V2 -> SdkVersionHelper(context, 6)
        Build.VERSION_CODES.TIRAMISU -> SdkVersionHelper(context, 7)
        else -> throw RuntimeException("Unsupported android version: " + Build.VERSION.SDK_INT)
    }

    /**
     * Chosen from the same SDK levels as sdkVersionHelper, so the two always agree.
     */
    val displayRegistry: AppViewRegistry = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.Q -> app.device.DisplayAppLauncher(context)
        Build.VERSION_CODES.R -> app.tethering.DisplayAppLauncher(context)
        Build.VERSION_CODES.S -> app.display.LauncherTaskManager(context)
        Build.VERSION_CODES.S_V2 -> app.display.LauncherTaskManager(context)
        Build.VERSION_CODES.TIRAMISU -> app.display2.DisplayAppLauncher(context)
        else -> throw RuntimeException("Unsupported android version: " + Build.VERSION.SDK_INT)

    }

    init {
        // Package notifications from the registry go to textureHelper.notifyPackage through
        // ActionDispatcher kind 0.
        displayRegistry.listener = ActionDispatcher(0, this)
    }

    fun createDisplay(
        request: VirtualDisplayViewCreationRequest,
        callback: (Int) -> Unit
    ) {
        val viewId = request.viewId
        if (displayViews[viewId] != null) {
            throw IllegalStateException("Exist mirror display entry")
        }
        val params = ViewParams(
            request.viewId,
            request.logicalWidth,
            request.logicalHeight,
            request.scale
        )
        // Hybrid mode uses AppViewAdapter with the code minus 4 as its last argument, so Q gives 0
        // and TIRAMISU gives 3; otherwise each code gets its own AppView, with codes 4 and 5
        // sharing one.
        val views: AppViewHost = when (sdkVersionHelper.version) {
            4 -> if (this.useHybrid)
                app.device.AppViewAdapter(
                    sdkVersionHelper.context,
                    params,
                    PlatformContext(5, this),
                    0
                )
            else
                app.tethering.AppView(sdkVersionHelper.context, params)

            5 -> if (this.useHybrid)
                app.device.AppViewAdapter(
                    sdkVersionHelper.context,
                    params,
                    PlatformContext(5, this),
                    1
                )
            else
                app.tethering.AppView(sdkVersionHelper.context, params)

            6 -> if (this.useHybrid)
                app.device.AppViewAdapter(
                    sdkVersionHelper.context,
                    params,
                    PlatformContext(5, this),
                    2
                )
            else
                app.display.AppView(sdkVersionHelper.context, params)

            else -> if (this.useHybrid)
                app.device.AppViewAdapter(
                    sdkVersionHelper.context,
                    params,
                    PlatformContext(5, this),
                    3
                )
            else
                app.display2.AppView(sdkVersionHelper.context, params)
        }
        // DisplayAddCallback records the host in displayRegistry and then hands the texture id to
        // callback.
        views.requestTexture(DisplayAddCallback(this, callback))

        displayViews[viewId] = views

        val container = mSurfaceViewHolder.view.parent as FlutterView
        // Force trackMotionEvents to true on the FlutterView's touch processor via reflection
        val fromClass = FlutterView::class.java
        val processorField = fromClass.getDeclaredField("androidTouchProcessor")
        processorField.isAccessible = true

        // The field is set only when a processor exists; with tracking on, touches are recorded in
        // the shared MotionEventTracker that dispatchTouchEvent pops by motionEventId.
        val processor = processorField[container] as AndroidTouchProcessor?
        if (processor != null) {
            val motionEventField =
                AndroidTouchProcessor::class.java.getDeclaredField("trackMotionEvents")
            motionEventField.isAccessible = true
            motionEventField[processor] = true
        }

        // Only hosts that are Android Views become children here; disposeDisplay removes them the
        // same way.
        if (views is android.view.View) container.addView(views)
    }

    fun disposeDisplay(viewId: Int) {
        // Runs before the local lookup, so the registry is told even for ids that createDisplay
        // never stored.
        displayRegistry.removeView(viewId)

        //displayViews only stored entries of created display
        val view = displayViews.remove(viewId) ?: return

        if (view is View) {
            (mSurfaceViewHolder.view.parent as FlutterView).removeView(view)
        }

        view.hide()
        view.release()
    }

    fun startAppOnDisplay(packageName: String) {
        // Uses the display of the controller's own context, not one of the displays created here.
        val displayId = context.displayId
        displayRegistry.launchApp(displayId, packageName)
    }

    fun dispatchTouchEvent(event: PlatformViewsChannel.PlatformViewTouch) {
        val view = displayViews[event.viewId] ?: return
        // Density scales tool and touch sizes, so touchMajor 10.0 at density 2.0 becomes 20.0. x
        // and y are not scaled but shifted by the host's touch offset, so x 100.0 with offset 50
        // gives 150.0.
        val scale = context.resources.displayMetrics.density

        // Entries are read by position as Double: orientation, pressure, size, tool major and
        // minor, touch major and minor, x, y; a null rawPointerCoords throws before any event is
        // built.
        val coords =
            (event.rawPointerCoords!! as java.util.List<*>)
                .stream()
                .map { o: Any? ->
                    val data = o as java.util.List<*>
                    val coord = MotionEvent.PointerCoords()
                    coord.orientation = (data[0] as Double).toFloat()
                    coord.pressure = (data[1] as Double).toFloat()
                    coord.size = (data[2] as Double).toFloat()
                    coord.toolMajor = (data[3] as Double).toFloat() * scale
                    coord.toolMinor = (data[4] as Double).toFloat() * scale
                    coord.touchMajor = (data[5] as Double).toFloat() * scale
                    coord.touchMinor = (data[6] as Double).toFloat() * scale
                    coord.x = view.getTouchOffsetX()+(data[7] as Double).toFloat()
                    coord.y = view.getTouchOffsetY()+(data[8] as Double).toFloat()
                    // A zero size or pressure is raised to 1.
                    if (coord.size == 0f) coord.size = 1f
                    if (coord.pressure == 0f) coord.pressure = 1f
                    coord
                }
                .toArray { arrayOfNulls<MotionEvent.PointerCoords>(it) }
        // Each entry gives the pointer id at index 0 and the tool type at index 1, both as Int.
        val properties =
            (event.rawPointerPropertiesList as java.util.List<*>)
                .stream()
                .map { o: Any? ->
                    val data = o as java.util.List<*>
                    val property = MotionEvent.PointerProperties()
                    property.id = data[0] as Int
                    property.toolType = data[1] as Int
                    property
                }
                .toArray { arrayOfNulls<MotionEvent.PointerProperties>(it) }

        // Reuse the timing and device data of the original event when the tracker still holds it
        val msgId = MotionEventTracker.MotionEventId.from(event.motionEventId)
        // pop removes the held event, so each tracked id supplies its original at most once.
        val heldEvent = motionEventTracker.pop(msgId)
        if (heldEvent != null) {
            val motionEvent = MotionEvent.obtain(
                heldEvent.downTime, heldEvent.eventTime, event.action,
                event.pointerCount, properties, coords,
                heldEvent.metaState, heldEvent.buttonState, heldEvent.xPrecision, heldEvent.yPrecision,
                heldEvent.deviceId, heldEvent.edgeFlags, heldEvent.source, heldEvent.flags
            )
            view.injectTouch(motionEvent)
            // The event is recycled as soon as injectTouch returns, so the host must not keep it.
            motionEvent.recycle()
        } else {
            // Without a held event, timing and device fields come from the Flutter message, with
            // times widened to Long.
            val motionEvent = MotionEvent.obtain(
                event.downTime.toLong(), event.eventTime.toLong(), event.action,
                event.pointerCount, properties, coords,
                event.metaState, event.buttonState, event.xPrecision, event.yPrecision,
                event.deviceId, event.edgeFlags, event.source, event.flags
            )
            view.injectTouch(motionEvent)
            motionEvent.recycle()
        }
    }

}
