/*
 * Tests MainActivity's app jobs on the main channel, with three apps installed before the activity
 * is set up. MAPS is an ordinary app with an icon and update time 100. RADIO and STORE are system
 * apps, and RADIO has update time 200. Jobs that answer from a worker thread are awaited by
 * polling; the others go through dart.call. Error replies show as "error" followed by their code.
 * Package and installer-session events are read from their own channels, and NEWS, MUSIC and NONE
 * are names not installed at first.
 */
package com.example.car_launcher

import android.app.ActivityManager
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Apps
import standin.PackageInstallerStandIn

/** The app jobs of the main channel, with apps installed as the system would. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class AppsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var dart: Dart

    @Before
    fun start() {
        // Only MAPS is installed without the system flag, so it is the deletable one.
        install(MAPS, "lastUpdateTime" to 100L, "icon" to "#1E88E5")
        install(RADIO, "lastUpdateTime" to 200L, "system" to true)
        install(STORE, "system" to true)
        dart = Dart(controller.setup().get())
    }

    @Test
    fun getInstalledAppsListsTheLaunchableAppsButTheLauncher() {
        val apps = byName(await("getInstalledApps").value)
        // Only the three installed apps are listed; the launcher's own package is not.
        assertEquals(setOf(MAPS, RADIO, STORE), apps.keys)
        val maps = apps.getValue(MAPS)
        // The label is the last part of the package name, as set by install, and MAPS can be
        // deleted while the system app RADIO cannot.
        assertEquals(listOf("maps", true, 100L), listOf(maps["label"], maps["canDelete"], maps["lastUpdateTime"]))
        assertEquals(false, apps.getValue(RADIO)["canDelete"])
        val icon = maps["icon"] as ByteArray
        // The icon arrives as image bytes whose pixel at (90, 90) has the installed colour.
        assertEquals(Color.parseColor("#1E88E5"), BitmapFactory.decodeByteArray(icon, 0, icon.size).getPixel(90, 90))
    }

    @Test
    fun getAppInfoAnswersOneAppOrError3() {
        assertEquals("radio", (await("getAppInfo", mapOf("packageName" to RADIO)).value as Map<*, *>)["label"])
        // An unknown package is answered with error code 3.
        assertEquals("error 3", await("getAppInfo", mapOf("packageName" to NONE)).kind)
    }

    @Test
    fun validateAppsSendsNewAndChangedAppsInFullAndUnchangedOnesWithoutIcon() {
        val apps = byName(await("validateApps", mapOf("lastUpdateTimes" to mapOf(MAPS to 100L, RADIO to 150L))).value)
        // MAPS matches its known time of 100 and comes without an icon. RADIO, known at 150 but
        // now at 200, and STORE, not listed, both come in full.
        assertEquals(mapOf(MAPS to false, RADIO to true, STORE to true), apps.mapValues { it.value.containsKey("icon") })
        assertEquals(200L, apps.getValue(RADIO)["lastUpdateTime"])
    }

    @Test
    fun validateMinimumRequiredAppsGivesTheListedAppsThatAreInstalled() {
        val found = await("validateMinimumRequiredApps", mapOf("packageNames" to listOf(RADIO, NONE))).value as Map<*, *>
        // NONE is not installed, so only RADIO is returned.
        assertEquals(setOf(RADIO), found.keys)
    }

    @Test
    fun installAppInstallsTheApkAndSaysWhetherTheSystemAcceptedIt() {
        val apk = Apps.apk(mapOf("path" to File.createTempFile("news", ".apk").path, "packageName" to NEWS))
        assertEquals(Dart.Reply("success", true), dart.call("installApp", mapOf("filepath" to apk)))
        assertEquals(NEWS, dart.activity.packageManager.getApplicationInfo(NEWS, 0).packageName)
        val notApk = File.createTempFile("notes", ".txt").apply { writeText("notes") }
        // A text file, or a path that does not exist, makes the install reply false.
        assertEquals(Dart.Reply("success", false), dart.call("installApp", mapOf("filepath" to notApk.path)))
        assertEquals(Dart.Reply("success", false), dart.call("installApp", mapOf("filepath" to notApk.path + ".missing")))
    }

    @Test
    fun deleteAppRemovesThePackageAndSaysSo() {
        assertEquals(Dart.Reply("success", true), dart.call("deleteApp", mapOf("packageName" to MAPS)))
        assertFalse(installed(MAPS))
        // A second delete of the same package replies false.
        assertEquals(Dart.Reply("success", false), dart.call("deleteApp", mapOf("packageName" to MAPS)))
    }

    @Test
    fun killAppForceStopsThePackageAndRejectsABlankName() {
        assertEquals(Dart.Reply("success", null), dart.call("killApp", mapOf("packageName" to MAPS)))
        assertTrue(shadowOf(dart.activity.getSystemService(ActivityManager::class.java)).isPackageForceStopped(MAPS))
        // A name of a single space is rejected with error 2.
        assertEquals("error 2", dart.call("killApp", mapOf("packageName" to " "))!!.kind)
    }

    @Test
    fun packageEventsAreSentWhileTheLauncherIsStarted() {
        val events = dart.listen(PACKAGES)
        install(NEWS)
        Apps.remove(mapOf("packageName" to MAPS))
        dart.idle()
        // Adding NEWS sends action 0 with its app map, and removing MAPS sends action 1.
        assertEquals(listOf(0 to NEWS, 1 to MAPS), events.map { (it as Map<*, *>)["action"] to it["packageName"] })
        assertEquals("news", ((events[0] as Map<*, *>)["app"] as Map<*, *>)["label"])
        // After stop, reinstalling MAPS sends nothing.
        controller.stop()
        install(MAPS)
        dart.idle()
        assertEquals(2, events.size)
    }

    @Test
    fun installerSessionEventsFollowAnotherInstallersSession() {
        val events = dart.listen(SESSIONS)
        val id = session(NEWS)
        PackageInstallerStandIn.progress(mapOf("sessionId" to id, "progress" to 0.5))
        dart.idle()
        PackageInstallerStandIn.commit(mapOf("sessionId" to id))
        dart.idle()
        // Creating the session, moving it to 0.5 and committing it give types 0, 2 and 4, and the
        // progress reaches the promise as a float.
        assertEquals(listOf(0, 2, 4), events.map { (it as Map<*, *>)["type"] })
        assertEquals(0.5f, ((events[1] as Map<*, *>)["promise"] as Map<*, *>)["progress"])
    }

    @Test
    fun checkInstallerSessionsReportsActiveSessionsProgressAndOthersAsFinished() {
        val active = session(NEWS)
        val closed = session(MUSIC)
        // closed is closed before listening starts, so only the check reports it.
        PackageInstallerStandIn.close(mapOf("sessionId" to closed))
        dart.idle()
        val events = dart.listen(SESSIONS)
        // Each session id is passed inside a one-element list; the active one comes back as type 2
        // with its promise, the closed one as type 4.
        assertEquals(Dart.Reply("success", null), dart.call("checkInstallerSessions", mapOf("sessions" to listOf(listOf(active), listOf(closed)))))
        assertEquals(listOf(active to 2, closed to 4), events.map { (it as Map<*, *>)["sessionId"] to it["type"] })
        assertEquals(NEWS, ((events[0] as Map<*, *>)["promise"] as Map<*, *>)["packageName"])
    }

    /**
     * A session owned by the system app STORE, labelled with its package name and carrying an
     * icon.
     */
    private fun session(packageName: String) = PackageInstallerStandIn.session(
        mapOf("installer" to STORE, "packageName" to packageName, "label" to packageName, "icon" to "#FB8C00")) as Int

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed.
     */
    private fun installed(packageName: String) = try {
        dart.activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Calls method and waits for its reply, which the app-list jobs send from a worker thread. */
    private fun await(method: String, args: Any? = null): Dart.Reply {
        var reply: Dart.Reply? = null
        // Each outcome becomes a Reply, and errors keep their message as the value.
        dart.activity.flutterEngine.dartExecutor.invokeMethod(Dart.MAIN, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Dart.Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Dart.Reply("error $errorCode", errorMessage)
            }
            override fun notImplemented() { reply = Dart.Reply("notImplemented", null) }
        })
        // Waits up to 10 seconds, running queued work every 5 ms; if no reply comes, the !! below
        // throws.
        val end = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < end) {
            dart.idle()
            Thread.sleep(5)
        }
        return reply!!
    }

    companion object {
        const val MAPS = "com.example.maps"
        const val RADIO = "com.example.radio"
        const val STORE = "com.example.store"
        const val NEWS = "com.example.news"
        const val MUSIC = "com.example.music"
        const val NONE = "com.example.none"
        const val PACKAGES = "com.example.car_launcher/Packages"
        const val SESSIONS = "com.example.car_launcher/InstallerSession"

        /** Installs packageName, labelled with its last name part. */
        fun install(packageName: String, vararg more: Pair<String, Any>) =
            Apps.install(mapOf("packageName" to packageName, "label" to packageName.substringAfterLast('.')) + more)

        /**
         * Keys the reply's list of app maps by package name; a later map with the same name
         * replaces an earlier one.
         */
        @Suppress("UNCHECKED_CAST")
        fun byName(apps: Any?) = (apps as List<Map<String, Any?>>).associateBy { it["packageName"] as String }
    }
}
