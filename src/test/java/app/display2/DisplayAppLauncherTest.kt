/*
 * Tests how DisplayAppLauncher records which package each display shows and which launches are
 * still pending. Before each test, a maps app is installed, MainActivity is started, and its
 * display registry is taken as the launcher. The test also listens on the ViewPackages channel and
 * creates two 40x30 app views with ids 1 and 2 through the platform-views channel, so each view
 * owns a display. The tests then call updateDisplayPackage, launchAppInView, performBackPress and
 * TaskStackObserver.restoreFocus, and read back the launcher's maps, the task list and the events.
 */
package app.display2

import android.app.ActivityManager
import android.content.ComponentName
import com.example.car_launcher.Dart
import com.example.car_launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Apps
import standin.Tasks

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class DisplayAppLauncherTest {
    private lateinit var dart: Dart
    private lateinit var launcher: DisplayAppLauncher
    private lateinit var events: List<Any?>
    private val maps = ComponentName("com.example.maps", "com.example.maps.MainActivity")

    @Before
    fun twoViews() {
        Apps.install(mapOf("packageName" to maps.packageName))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(activity)
        launcher = activity.vdViews.displayRegistry as DisplayAppLauncher
        events = dart.listen("com.example.car_launcher/ViewPackages")
        for (id in 1..2) {
            dart.call("create", mapOf("id" to id, "viewType" to "app", "width" to 40.0, "height" to 30.0, "direction" to 0), "flutter/platform_views")
        }
    }

    /**
     * Throws if no view with that id was created.
     */
    private fun displayOf(viewId: Int) = launcher.getView(viewId)!!.getDisplayId()

    /**
     * The visible flag of each task Tasks.list reports, in list order.
     */
    private fun visible() = (Tasks.list(emptyMap()) as List<*>).map { (it as Map<*, *>)["visible"] }

    @Test
    fun aPackageIsShownOnOneDisplayAndToldOnce() {
        // Moving task 100's package from display 1 to display 2 replaces the entry, and repeating
        // the call for display 2 sends no second event.
        DisplayAppLauncher.updateDisplayPackage(launcher, 100, maps, displayOf(1))
        DisplayAppLauncher.updateDisplayPackage(launcher, 100, maps, displayOf(2))
        DisplayAppLauncher.updateDisplayPackage(launcher, 100, maps, displayOf(2))
        // A package is kept against one display only, the last one it was shown on.
        assertEquals(mapOf(displayOf(2) to maps.packageName), launcher.displayPackages)
        // Two events for three calls: one for view 1 and one for view 2.
        assertEquals(listOf(1, 2), events.map { (it as Map<*, *>)["viewId"] })
        assertEquals(maps.packageName, launcher.getView(2)!!.getCurrentPackageName())
        // After stop, updates are no longer reported, so the count stays at 2.
        launcher.stop()
        DisplayAppLauncher.updateDisplayPackage(launcher, 100, maps, displayOf(1))
        assertEquals(2, events.size)
    }

    @Test
    fun aPendingLaunchFocusesItsOwnPackageOnce() {
        // Without a launcher activity the launch stays pending; the next launch's task takes the entry.
        dart.call("launchAppInView", mapOf("viewId" to 1, "packageName" to "com.example.music"))
        assertEquals(mapOf(displayOf(1) to "com.example.music"), launcher.pendingLaunchPackages)
        dart.call("launchAppInView", mapOf("viewId" to 1, "packageName" to maps.packageName))
        assertEquals(emptyMap<Int, String>(), launcher.pendingLaunchPackages)
        // The back press leaves the only task not visible.
        dart.call("performBackPress", mapOf("viewId" to 1))
        assertEquals(listOf(false), visible())
        val task = ActivityManager.RunningTaskInfo().apply { taskId = 100; displayId = displayOf(1) }
        // A pending entry for another package is removed without bringing the task back.
        launcher.pendingLaunchPackages[displayOf(1)] = "com.example.music"
        TaskStackObserver.restoreFocus(launcher, task, maps)
        assertEquals(listOf(emptyMap<Int, String>(), listOf(false)), listOf(launcher.pendingLaunchPackages, visible()))
        // Only an entry naming the task's own package makes restoreFocus show it again.
        launcher.pendingLaunchPackages[displayOf(1)] = maps.packageName
        TaskStackObserver.restoreFocus(launcher, task, maps)
        assertEquals(listOf(true), visible())
    }
}
