/*
 * Hands package intents straight to the activity's package receiver and reads the Packages
 * channel, reducing each event to its action code and whether it carries an app map.
 */
package app.icon

import android.content.Intent
import android.net.Uri
import com.example.car_launcher.Dart
import com.example.car_launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Apps

/** Which package broadcasts the launcher reports on its Packages channel. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class SystemEventReceiverTest {
    @Test
    fun addedRemovedChangedAndUpdatedPackagesAreReportedButNotTheRemovalHalfOfAnUpdateNorTheLauncher() {
        Apps.install(mapOf("packageName" to MAPS))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val events = Dart(activity).listen("com.example.car_launcher/Packages")
        // Each intent carries a package: URI for packageName and the EXTRA_REPLACING flag.
        fun send(action: String, packageName: String = MAPS, replacing: Boolean = false) = activity.appManager.packageReceiver
            .onReceive(activity, Intent(action, Uri.parse("package:$packageName")).putExtra(Intent.EXTRA_REPLACING, replacing))
        send(Intent.ACTION_PACKAGE_ADDED)
        send(Intent.ACTION_PACKAGE_REMOVED, replacing = true)
        send(Intent.ACTION_PACKAGE_ADDED, replacing = true)
        send(Intent.ACTION_PACKAGE_CHANGED)
        send(Intent.ACTION_PACKAGE_REPLACED)
        send(Intent.ACTION_PACKAGE_CHANGED, activity.packageName)
        send(Intent.ACTION_PACKAGE_REMOVED)
        // Seven intents give four events: added 0 with its app, changed 3, replaced 2, and removed
        // 1 without one. The removed and added intents marked as replacing are dropped, and so is
        // the change to the launcher's own package.
        assertEquals(listOf(0 to true, 3 to true, 2 to true, 1 to false), events.map { (it as Map<*, *>)["action"] to it.containsKey("app") })
    }

    companion object {
        const val MAPS = "com.example.maps"
    }
}
