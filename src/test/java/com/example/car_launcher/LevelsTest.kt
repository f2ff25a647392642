/*
 * Checks the parts of MainActivity that differ by API level on 29, 30 and 31, and also 33 for the
 * home role. These parts are app views created over flutter/platform_views, launching packages
 * into their virtual displays, touch and back-key input into those displays, resizing and display
 * power, the task watcher that reports crashes and ANRs, system-bar and rotation handling, and the
 * home role. The activity is only built at construction. start() installs two apps and stores the
 * view mode before calling setup, because the mode is read when the launcher starts. Results are
 * read back through vdViews, the task and input helpers, and the ViewPackages event list.
 */
package com.example.car_launcher

import android.app.role.RoleManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import app.device.AppViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSurfaceView
import standin.Apps
import standin.InputManagerStandIn
import standin.RoleManagerStandIn
import standin.Tasks
import standin.WindowManagerStandIn
import java.util.concurrent.TimeUnit

/** The Q, R and S levels' own views, launcher registry, task watcher, window policy and home role. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [29, 30, 31])
class LevelsTest {
    /**
     * Setup is deferred to start() so the apps and the view mode are in place before the activity
     * reads them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart
    /**
     * ViewPackages events: maps carrying viewId and packageName and, for a crash, imeOrWallpaper
     * and crashed as well.
     */
    private lateinit var events: List<Any?>
    private val maps = "com.example.maps"
    private val music = "com.example.music"

    /** Installs two apps, picks the view mode, starts the activity and hears ViewPackages. */
    private fun start(hybrid: Boolean = true) {
        listOf(maps, music).forEach { Apps.install(mapOf("packageName" to it)) }
        Dart.useHybridViews(hybrid)
        activity = controller.setup().get()
        dart = Dart(activity)
        events = dart.listen("com.example.car_launcher/ViewPackages")
    }

    private fun view(method: String, args: Any) = dart.platformView(method, args)

    /**
     * The width 400.5 is not whole; the surface-view test shows it coming back unrounded in the
     * create reply.
     */
    private fun create(id: Int) = view("create", mapOf("id" to id, "viewType" to "app", "width" to 400.5, "height" to 300.0, "direction" to 0))

    private fun touched(id: Int): List<Any> {
        // Only the down action and the pointer position 30, 40 are checked; the event lands on the
        // view's display, so reading it there shows how the view translated the coordinates.
        view("touch", listOf(id, 5, 6, MotionEvent.ACTION_DOWN, 1, listOf(listOf(0, 1)),
            listOf(listOf(0.0, 0.5, 1.0, 1.0, 1.0, 1.0, 1.0, 30.0, 40.0)), 0, 0, 1.0, 1.0, 0, 0, 4098, 0, 0))
        // single() fails if the view injected no event or more than one.
        val event = InputManagerStandIn.events(displayOf(id)).single() as MotionEvent
        return listOf(event.action, event.x, event.y)
    }

    /**
     * The !! fails for an id that was never created or has been disposed.
     */
    private fun displayOf(id: Int) = activity.vdViews.displayViews[id]!!.getDisplayId()

    /** The surface that a hybrid view's virtual display draws into, as the level's manager set it. */
    private fun displaySurface(id: Int): Surface {
        val manager = (activity.vdViews.displayViews[id] as AppViewAdapter).manager
        // Reflection reaches getVirtualDisplay on whatever manager class the level uses, and it
        // throws if that method is missing.
        return (manager.javaClass.getMethod("getVirtualDisplay").invoke(manager) as VirtualDisplay).surface
    }

    private fun launch(id: Int, pkg: String) = dart.call("launchAppInView", mapOf("viewId" to id, "packageName" to pkg))

    /**
     * Pairs of viewId and packageName from every ViewPackages event so far, in order.
     */
    private fun shown() = events.map { (it as Map<*, *>)["viewId"] to it["packageName"] }

    /**
     * Kept as a set of package-to-display pairs, so the order of tasks and repeated tasks don't
     * affect the comparison.
     */
    private fun displays() = (Tasks.list(emptyMap()) as List<*>).map { (it as Map<*, *>)["packageName"] to it["displayId"] }.toSet()

    /**
     * The first test shows this answers true while the package is shown in a view and false after
     * launchApp moved it to the main display.
     */
    private fun allowed(pkg: String) = dart.call("startService", mapOf("action" to "a", "packageName" to pkg, "className" to "c"))!!.value

    /**
     * The tests read null as "not watching", 1 as a first report and 0 as a repeat for a record
     * that is already kept.
     */
    private fun anr(pkg: String) = Tasks.anr(mapOf("packageName" to pkg))

    /**
     * Returns the last ViewPackages event, which the crash is expected to have produced.
     */
    private fun crashed(pkg: String): Any? {
        Tasks.crash(mapOf("packageName" to pkg))
        dart.idle()
        return events.last()
    }

    /**
     * Below API 30 the hidden bars show in the legacy systemUiVisibility flags; from 30 on they
     * show in the window insets.
     */
    private fun barsHidden() = if (android.os.Build.VERSION.SDK_INT < 30)
        activity.findViewById<View>(android.R.id.content).systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
    else !activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.systemBars())

    @Test
    fun appsLaunchIntoTheirViewsDisplaysWhereTheLevelsWatcherMapsThem() {
        start()
        create(1)
        create(2)
        launch(1, maps)
        launch(2, music)
        // Each package's task sits on the display of the view it was launched into.
        assertEquals(setOf(maps to displayOf(1), music to displayOf(2)), displays())
        assertEquals(listOf(1 to maps, 2 to music), shown())
        assertEquals(true, allowed(maps))
        // launchApp without a view moves maps to the activity's own display, while music stays in
        // view 2.
        dart.call("launchApp", mapOf("packageName" to maps))
        assertEquals(setOf(maps to activity.displayId, music to displayOf(2)), displays())
        assertEquals(false, allowed(maps))
    }

    @Test
    fun hybridViewsAreTouchedResizedTurnedOffAndOnBackPressedAndDisposed() {
        start()
        create(1)
        // A hybrid view passes the touch through at the same 30, 40.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, 30f, 40f), touched(1))
        launch(1, maps)
        val display = activity.getSystemService(DisplayManager::class.java).getDisplay(displayOf(1))
        val resized = view("resize", mapOf("id" to 1, "width" to 100.0, "height" to 50.0))
        // The resize reply is asynchronous, so 128 ms of main-looper time is run before it is
        // checked.
        ShadowLooper.idleMainLooper(128, TimeUnit.MILLISECONDS)
        assertEquals(listOf(mapOf("width" to 100.0, "height" to 50.0)), resized)
        // The virtual display takes the requested width.
        assertEquals(100, display.width)
        // A surface a resize replaced is freed at the next resize, or once the display has changed.
        val first = displaySurface(1)
        view("resize", mapOf("id" to 1, "width" to 120.0, "height" to 60.0))
        val second = displaySurface(1)
        view("resize", mapOf("id" to 1, "width" to 100.0, "height" to 50.0))
        // The first surface is freed at the next resize, without any wait.
        assertFalse(first.isValid)
        ShadowLooper.idleMainLooper(256, TimeUnit.MILLISECONDS)
        // After 256 ms more, the second surface is freed as well, while the current one stays
        // valid.
        assertEquals(listOf(false, true), listOf(second.isValid, displaySurface(1).isValid))
        dart.call("virtualDisplayOff", mapOf("viewId" to 1))
        assertEquals(Display.STATE_OFF, display.state)
        dart.call("virtualDisplayOn", mapOf("viewId" to 1))
        assertEquals(Display.STATE_ON, display.state)
        // A back press becomes a down then up KEYCODE_BACK pair on that view's display.
        dart.call("performBackPress", mapOf("viewId" to 1))
        val keys = InputManagerStandIn.events(display.displayId).filterIsInstance<KeyEvent>().map { it.keyCode to it.action }
        assertEquals(listOf(KeyEvent.KEYCODE_BACK to KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK to KeyEvent.ACTION_UP), keys)
        view("dispose", mapOf("id" to 1))
        // Disposing the view releases its virtual display, so the display manager no longer knows
        // its id.
        assertNull(activity.getSystemService(DisplayManager::class.java).getDisplay(display.displayId))
    }

    @Test
    fun surfaceViewsGetTheirDisplayOnceTheSurfaceExists() {
        start(hybrid = false)
        val replies = create(1)
        // In SurfaceView mode the view gets its display only once its surface exists, so the test
        // lays the view out and fires surfaceCreated itself.
        val view = activity.vdViews.displayViews[1] as SurfaceView
        view.layout(0, 0, view.layoutParams.width, view.layoutParams.height)
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        dart.idle()
        // The single create reply arrives only after the surface exists; it keeps width 400.5 and
        // carries textureId -1.
        assertEquals(listOf(mapOf("width" to 400.5, "height" to 300.0, "textureId" to -1)), replies)
        view("offset", mapOf("id" to 1, "top" to 20.5, "left" to -3.5))
        // The offset shifts the touch: x = 30 + (-3.5) = 26.5 and y = 40 + 20.5 = 60.5.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, 26.5f, 60.5f), touched(1))
        launch(1, maps)
        assertEquals(setOf(maps to displayOf(1)), displays())
        assertEquals(listOf(1 to maps), shown())
    }

    @Test
    @Config(sdk = [29, 30, 31, 33])
    fun theLauncherBecomesTheHomeAppWhereTheDeviceHasOne() {
        start()
        // Until ROLE_HOME is made available the launcher counts as default; after that it holds
        // the role only once setIsDefault has asked for it.
        assertEquals(true, dart.call("getIsDefault")!!.value)
        RoleManagerStandIn.available(mapOf("role" to RoleManager.ROLE_HOME))
        assertEquals(false, dart.call("getIsDefault")!!.value)
        assertEquals(Dart.Reply("success", null), dart.call("setIsDefault"))
        assertEquals(true, dart.call("getIsDefault")!!.value)
    }

    /** Two apps shown in turn in view 1, music in front. */
    private fun showTwoApps() {
        start()
        create(1)
        launch(1, maps)
        launch(1, music)
    }

    @Test
    @Config(sdk = [29])
    fun qWindowHidesItsBarsAndWatchesShownAppsWhileResumed() {
        showTwoApps()
        assertTrue(barsHidden())
        // The Q watcher runs while resumed, so maps gets a first report.
        assertEquals(1, anr(maps))
        launch(1, maps)
        // The record of a process that still runs outlives the foreground change: this is a repeat.
        assertEquals(0, anr(maps))
        // A crash of a shown package goes out on ViewPackages with its view id and crashed true.
        assertEquals(mapOf("viewId" to 1, "packageName" to maps, "imeOrWallpaper" to false, "crashed" to true), crashed(maps))
        controller.pause()
        // After pause the Q watcher is off and gives null.
        assertNull(anr(music))
    }

    @Test
    @Config(sdk = [30])
    fun rWindowSetsItsRotationControllerAndWatchesShownAppsWhilePaused() {
        showTwoApps()
        assertTrue(barsHidden())
        assertTrue(WindowManagerStandIn.rotationController() is app.tethering.RotationController)
        // The R watcher runs only while paused, so nothing is recorded while resumed.
        assertNull(anr(maps))
        controller.pause()
        assertEquals(1, anr(maps))
        // Another app's death keeps the record of maps, which still runs.
        assertEquals(true, (crashed(music) as Map<*, *>)["crashed"])
        assertEquals(0, anr(maps))
        controller.resume()
        // Resuming turns the R watcher off again.
        assertNull(anr(maps))
    }

    @Test
    @Config(sdk = [31])
    fun sWindowSetsItsRotationControllerAndWatchesShownAppsWhileStarted() {
        showTwoApps()
        assertTrue(barsHidden())
        assertTrue(WindowManagerStandIn.rotationController() is app.tethering.RotationController)
        // The S watcher runs while started, resumed included, so both shown apps get a first
        // report.
        assertEquals(listOf(1, 1), listOf(anr(maps), anr(music)))
        launch(1, maps)
        // Both processes still run, so their records outlive the foreground change: these are repeats.
        assertEquals(listOf(0, 0), listOf(anr(maps), anr(music)))
        assertEquals(true, (crashed(maps) as Map<*, *>)["crashed"])
        controller.pause()
        // A paused activity still counts as started, so the watcher still answers for music.
        assertEquals(1, anr(music))
        controller.stop()
        // Once stopped, the S watcher is off.
        assertNull(anr(music))
    }
}
