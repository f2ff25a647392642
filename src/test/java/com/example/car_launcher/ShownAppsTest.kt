/*
 * Drives a Robolectric MainActivity at SDK 33 through Dart method calls and checks each reply plus
 * the effects it leaves: play commands Media records for the app's session, media-button
 * broadcasts, keys dispatched through AudioManager, and started services. show must come first,
 * since it installs the package, creates platform view 0 and launches the package into it; session
 * then starts that package's media session.
 */
package com.example.car_launcher

import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.Apps
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Media

/** The calls for an app shown in a view (available): play buttons and starting its services. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class ShownAppsTest {
    /**
     * setup takes the activity through create, start and resume, and JUnit builds a new instance
     * per test, so each test gets a fresh resumed activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)

    /** Installs pkg and shows it in view 0. */
    private fun show(pkg: String) {
        Apps.install(mapOf("packageName" to pkg))
        dart.call("create", mapOf("id" to 0, "viewType" to "app", "width" to 400.0, "height" to 300.0, "direction" to 0),
            "flutter/platform_views")
        // This launch is what makes the package shown; tests that skip show expect the calls to do
        // nothing or to reply false.
        dart.call("launchAppInView", mapOf("viewId" to 0, "packageName" to pkg))
    }

    private fun session(pkg: String) = Media.start(mapOf("packageName" to pkg, "tracks" to listOf(mapOf("title" to "song"))))

    /**
     * Keeps only ACTION_MEDIA_BUTTON broadcasts, each written as package and key action, so one
     * press becomes "com.example.player 0" (ACTION_DOWN) then "com.example.player 1" (ACTION_UP).
     */
    private fun keys(intents: List<Intent>) = intents.filter { it.action == Intent.ACTION_MEDIA_BUTTON }
        .map { "${it.`package`} ${it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.action}" }

    @Test
    fun playButtonPlaysTheShownAppsSessionAndSendsItThePlayKey() {
        show("com.example.player")
        session("com.example.player")
        assertEquals(Dart.Reply("success", null), dart.call("playButton", mapOf("packageName" to "com.example.player")))
        assertEquals(listOf("play"), Media.received(mapOf("packageName" to "com.example.player")))
        assertEquals(listOf("com.example.player 0", "com.example.player 1"), keys(shadowOf(activity.application).broadcastIntents))
    }

    @Test
    fun playButtonAltPlaysTheSessionAndDispatchesThePlayKey() {
        show("com.example.player")
        session("com.example.player")
        dart.call("playButtonAlt", mapOf("packageName" to "com.example.player"))
        assertEquals(listOf("play"), Media.received(mapOf("packageName" to "com.example.player")))
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), audio.dispatchedMediaKeyEvents.map { it.action })
    }

    @Test
    fun playButtonLeavesAnAppThatIsNotShownAlone() {
        session("com.example.player")
        assertEquals(Dart.Reply("success", null), dart.call("playButton", mapOf("packageName" to "com.example.player")))
        assertEquals(emptyList<String>(), Media.received(mapOf("packageName" to "com.example.player")))
        assertEquals(emptyList<String>(), keys(shadowOf(activity.application).broadcastIntents))
    }

    @Test
    fun startServiceStartsAServiceOfTheShownAppOnly() {
        val service = mapOf("action" to "com.example.PLAY", "packageName" to "com.example.player", "className" to "com.example.player.Service")
        // The same request replies false before show and true after it, and only then is the
        // started service's class checked.
        assertEquals(Dart.Reply("success", false), dart.call("startService", service))
        show("com.example.player")
        assertEquals(Dart.Reply("success", true), dart.call("startService", service))
        assertEquals("com.example.player.Service", shadowOf(activity).nextStartedService.component!!.className)
    }
}
