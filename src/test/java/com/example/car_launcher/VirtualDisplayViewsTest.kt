/*
 * Tests the vdViews controller of MainActivity, which backs Flutter platform views with virtual
 * displays that apps are launched onto. A hybrid view answers create at once with a texture id,
 * while a surface view answers only once its SurfaceView's surface exists. Further tests cover
 * launches into a view or onto the activity's own display, display power, Back, package events
 * while started, and crash and ANR watching while resumed, read back through Tasks and
 * InputManagerStandIn.
 */
package com.example.car_launcher

import android.app.ActivityOptions
import android.app.WindowConfiguration
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import app.device.AppViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSurfaceView
import standin.InputManagerStandIn
import standin.Apps
import standin.Tasks
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class VirtualDisplayViewsTest {
    /**
     * Built here but set up only in start, after the apps are installed and the view mode is
     * picked, so each test chooses both before the activity exists.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart

    /** Installs the apps, picks the view mode and starts the activity. */
    private fun start(hybrid: Boolean = true, vararg apps: String) {
        apps.forEach { Apps.install(mapOf("packageName" to it)) }
        Dart.useHybridViews(hybrid)
        activity = controller.setup().get()
        dart = Dart(activity)
    }

    private fun view(method: String, args: Any) = dart.platformView(method, args)

    /**
     * The width of 400.5 is not whole so rounding shows: the hybrid reply echoes 400.5, while the
     * surface test expects a display 401 pixels wide.
     */
    private fun create(id: Int) = view("create", mapOf("id" to id, "viewType" to "app", "width" to 400.5, "height" to 300.0, "direction" to 0))

    /**
     * Positional PlatformViewTouch arguments: view id, down time 5, event time 6, action, one
     * pointer with id 0 and tool type 1 (finger), coordinates ending in x 30 and y 40, then meta
     * state, buttons, precisions, device, edge flags, source 4098
     * (InputDevice.SOURCE_TOUCHSCREEN), flags and event id.
     */
    private fun touch(id: Int) = view("touch", listOf(id, 5, 6, MotionEvent.ACTION_DOWN, 1, listOf(listOf(0, 1)),
        listOf(listOf(0.0, 0.5, 1.0, 1.0, 1.0, 1.0, 1.0, 30.0, 40.0)), 0, 0, 1.0, 1.0, 0, 0, 4098, 0, 0))

    private fun displayOf(id: Int) = activity.vdViews.displayViews[id]!!.getDisplayId()

    private fun launch(id: Int, pkg: String) = dart.call("launchAppInView", mapOf("viewId" to id, "packageName" to pkg))

    /**
     * Advances the main looper's clock by ms and runs the work that falls due; the resize reply is
     * read only after 128 ms of it.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun tasks() = Tasks.list(emptyMap()) as List<*>

    @Test
    fun hybridViewsAreMadeResizedTouchedAndDisposed() {
        start()
        // Hybrid views get texture ids in creation order, 0 for view 1 and 1 for view 2, and the
        // reply repeats the requested size.
        assertEquals(listOf(mapOf("width" to 400.5, "height" to 300.0, "textureId" to 0)), create(1))
        assertEquals(1, (create(2)[0] as Map<*, *>)["textureId"])
        val displayId = displayOf(1)
        val resized = view("resize", mapOf("id" to 1, "width" to 100.0, "height" to 50.0))
        later(128)
        assertEquals(listOf(mapOf("width" to 100.0, "height" to 50.0)), resized)
        touch(1)
        val event = InputManagerStandIn.events(displayId).single() as MotionEvent
        assertEquals(listOf(MotionEvent.ACTION_DOWN, 30f, 40f), listOf(event.action, event.x, event.y))
        view("dispose", mapOf("id" to 1))
        assertNull(activity.vdViews.displayViews[1])
        assertNull(activity.vdViews.displayRegistry.getView(1))
        assertNull(activity.getSystemService(DisplayManager::class.java).getDisplay(displayId))
    }

    @Test
    fun surfaceViewsGetTheirDisplayOnceTheSurfaceExists() {
        start(hybrid = false)
        val replies = create(1)
        val view = activity.vdViews.displayViews[1] as app.display2.AppView
        // Before the surface exists the view has display id -1 and the create reply list is still
        // empty.
        assertEquals(listOf(-1, emptyList<Any?>()), listOf(view.getDisplayId(), replies))
        view.layout(0, 0, view.layoutParams.width, view.layoutParams.height)
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        dart.idle()
        assertEquals(listOf(mapOf("width" to 400.5, "height" to 300.0, "textureId" to -1)), replies)
        assertEquals(401, activity.getSystemService(DisplayManager::class.java).getDisplay(view.getDisplayId()).width)
        view("offset", mapOf("id" to 1, "top" to 20.7, "left" to -3.5))
        val params = view.layoutParams as FrameLayout.LayoutParams
        // Both offsets are floored into margins: left -3.5 gives -4 and top 20.7 gives 20, where
        // truncation would give -3 for the left.
        assertEquals(listOf(-4, 20), listOf(params.leftMargin, params.topMargin))
        touch(1)
        assertEquals(1, InputManagerStandIn.events(view.getDisplayId()).size)
        view("dispose", mapOf("id" to 1))
        assertNull(view.parent)
    }

    @Test
    fun launchAppStartsTheAppOnTheLaunchersDisplay() {
        start(true, "com.example.maps")
        assertEquals(Dart.Reply("success", null), dart.call("launchApp", mapOf("packageName" to "com.example.maps")))
        val task = tasks().single() as Map<*, *>
        assertEquals(listOf(activity.displayId, "com.example.maps", true), listOf(task["displayId"], task["packageName"], task["visible"]))
    }

    @Test
    fun launchAppInViewStartsTheLauncherActivityFullscreenOnTheViewsDisplay() {
        start(true, "com.example.maps")
        create(1)
        assertEquals(Dart.Reply("success", null), launch(1, "com.example.maps"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivityForResult
        val options = ActivityOptions.fromBundle(started.options)
        assertEquals("com.example.maps/.MainActivity", started.intent.component!!.flattenToShortString())
        // The launch options pin the activity to the view's display in fullscreen windowing mode,
        // and the intent targets the app's .MainActivity.
        assertEquals(listOf(displayOf(1), WindowConfiguration.WINDOWING_MODE_FULLSCREEN), listOf(options.launchDisplayId, options.launchWindowingMode))
        assertEquals(displayOf(1), (tasks().single() as Map<*, *>)["displayId"])
    }

    @Test
    fun virtualDisplayOffAndOnTurnTheViewsDisplay() {
        start()
        create(1)
        val display = activity.getSystemService(DisplayManager::class.java).getDisplay(displayOf(1))
        dart.call("virtualDisplayOff", mapOf("viewId" to 1))
        assertEquals(Display.STATE_OFF, display.state)
        assertEquals(Dart.Reply("success", null), dart.call("virtualDisplayOn", mapOf("viewId" to 1)))
        assertEquals(Display.STATE_ON, display.state)
        val manager = (activity.vdViews.displayViews[1] as AppViewAdapter).manager as app.display2.VirtualDisplayManager
        assertTrue(manager.virtualDisplay!!.surface!!.isValid)
    }

    @Test
    fun performBackPressSendsBackToTheViewsDisplay() {
        start(true, "com.example.maps")
        create(1)
        launch(1, "com.example.maps")
        assertEquals(Dart.Reply("success", null), dart.call("performBackPress", mapOf("viewId" to 1)))
        val keys = InputManagerStandIn.events(displayOf(1)).map { (it as KeyEvent).keyCode to it.action }
        assertEquals(listOf(KeyEvent.KEYCODE_BACK to KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK to KeyEvent.ACTION_UP), keys)
        // The app's root activity is kept and its task goes behind.
        assertEquals(false, (tasks().single() as Map<*, *>)["visible"])
    }

    @Test
    fun unknownViewIdsAreIgnoredAndBlankPackagesAreError2() {
        start(true, "com.example.maps")
        for (method in listOf("virtualDisplayOn", "virtualDisplayOff", "performBackPress")) {
            // A view id with no view, here 9, still gets a success reply with a null value for
            // each of these calls.
            assertEquals(Dart.Reply("success", null), dart.call(method, mapOf("viewId" to 9)))
        }
        assertEquals(Dart.Reply("success", null), launch(9, "com.example.maps"))
        // A blank name, even a single space, is rejected with code error 2 whatever the view id,
        // while a valid name for a missing view succeeds yet starts no task.
        assertEquals(Dart.Reply("error 2", "packageName is empty"), launch(9, " "))
        assertEquals(Dart.Reply("error 2", "packageName is empty"), dart.call("launchApp", mapOf("packageName" to "")))
        assertEquals(emptyList<Any?>(), tasks())
    }

    @Test
    fun theViewsPackagesAreTrackedWhileStarted() {
        start(true, "com.example.maps", "com.example.music")
        val events = dart.listen("com.example.car_launcher/ViewPackages")
        create(1)
        create(2)
        launch(1, "com.example.maps")
        launch(2, "com.example.music")
        assertEquals(listOf(1 to "com.example.maps", 2 to "com.example.music"),
            events.map { (it as Map<*, *>)["viewId"] to it["packageName"] })
        controller.pause().stop()
        launch(1, "com.example.music")
        // After pause and stop a launch emits no event, so the count stays at the two from before.
        assertEquals(2, events.size)
    }

    @Test
    fun crashesAndAnrsOfShownAppsAreWatchedWhileResumed() {
        start(true, "com.example.maps", "com.example.music")
        val events = dart.listen("com.example.car_launcher/ViewPackages")
        create(1)
        launch(1, "com.example.maps")
        launch(1, "com.example.music")
        Tasks.crash(mapOf("packageName" to "com.example.music"))
        dart.idle()
        assertEquals(mapOf("viewId" to 1, "packageName" to "com.example.music", "imeOrWallpaper" to false, "crashed" to true), events.last())
        // Tasks.anr for maps is expected to give 1 here, 0 after the back press and null once the
        // activity is paused.
        assertEquals(1, Tasks.anr(mapOf("packageName" to "com.example.maps")))
        // Moved to the back, maps still runs, so its record outlives the foreground change.
        dart.call("performBackPress", mapOf("viewId" to 1))
        assertEquals(0, Tasks.anr(mapOf("packageName" to "com.example.maps")))
        controller.pause()
        assertNull(Tasks.anr(mapOf("packageName" to "com.example.maps")))
        Tasks.crash(mapOf("packageName" to "com.example.maps"))
        dart.idle()
        // Three events in all: two launches and the music crash; the maps crash after pause adds
        // none.
        assertEquals(3, events.size)
    }
}
