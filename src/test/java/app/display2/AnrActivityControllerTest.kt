/*
 * Drives the activity controller's appNotResponding for one package through ActivityWatcher. For
 * pid 7 the replies run 1, 0, 1, and a new pid 8 gets 1. After processObserver reports pid 7 dead,
 * its next report gets 1 again.
 */
package app.display2

import app.icon.MainActivityCallback
import com.example.car_launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class AnrActivityControllerTest {
    @Test
    fun aFirstReportWaitsARepeatShowsTheDialogAndADeadProcessStartsOver() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val watcher = ActivityWatcher(activity, MainActivityCallback(activity, 3))
        val anr = { pid: Int -> watcher.activityController.appNotResponding("com.example.maps", pid, "") }
        assertEquals(listOf(1, 0, 1, 1), listOf(anr(7), anr(7), anr(7), anr(8)))
        watcher.processObserver.onProcessDied(7, 10100)
        assertEquals(1, anr(7))
    }
}
