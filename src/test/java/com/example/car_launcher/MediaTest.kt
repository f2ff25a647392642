/*
 * Tests the media-session methods of the main channel on API 33. mediaStart makes a session id
 * follow the session of a given package, mediaSendCommand and mediaSendCustomAction drive that
 * session, and the MediaSession event channel reports its metadata, playback state and progress.
 * The Media helper starts sessions in other packages and records what each one received, so the
 * tests check both directions. The event listener is attached when the test object is built,
 * before any start, and the tests call session() and start() in both orders.
 */
package com.example.car_launcher

import android.media.session.MediaSessionManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.Media

/** The media-session calls: following another app's session, controlling it, and its events. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class MediaTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    private val events = dart.listen("com.example.car_launcher/MediaSession")

    /**
     * Stops ids 1 and 2 after each test so no followed session keeps sending events into the next
     * one.
     */
    @After
    fun stopTimers() = (1..2).forEach { dart.call("mediaStop", mapOf("sessionId" to it)) }

    private fun session(pkg: String) =
        Media.start(mapOf("packageName" to pkg, "tracks" to listOf(mapOf("title" to "$pkg song", "duration" to 1000))))

    private fun received(pkg: String) = Media.received(mapOf("packageName" to pkg))

    private fun start(id: Int, pkg: String) = dart.call("mediaStart", mapOf("sessionId" to id, "packageName" to pkg))

    private fun command(id: Int, command: Int, pos: Int? = null) =
        dart.call("mediaSendCommand", mapOf("sessionId" to id, "command" to command, "pos" to pos))

    /** The events in short: "metadata <title>", "state <state> <position>", "progress <position>". */
    private fun brief() = events.map { it as Map<*, *> }.map {
        listOfNotNull(it["type"], it["title"], it["state"], it["position"], it["sessionId"]).joinToString(" ")
    }

    @Test
    fun theGivenPackagesSessionIsFollowedControlledAndItsProgressSent() {
        start(1, "com.example.player")
        session("com.example.player")
        // Command 0 reaches the app as play, as the received list shows.
        command(1, 0)
        dart.call("mediaSendCustomAction", mapOf("sessionId" to 1, "customAction" to "like"))
        // Moving the looper clock by 1500 ms lets a progress report fall due, and waitFor keeps
        // idling until one arrives.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        dart.waitFor { brief().any { it.startsWith("progress") } }
        assertEquals(listOf("play", "customAction like"), received("com.example.player"))
        // distinct() collapses repeated events; progress 1500 matches the clock that was moved.
        assertEquals(listOf("metadata com.example.player song 1", "state 2 0 1", "state 3 0 1", "progress 1500 1"),
            brief().distinct())
    }

    @Test
    fun seekNeedsAPositionAndAnUnknownCommandIsError4() {
        session("com.example.player")
        start(1, "com.example.player")
        // Clears the events sent by start so that only the seek's state remains.
        events.clear()
        command(1, 4, pos = 5000)
        // A seek without pos fails with code 1 and sends nothing to the app.
        assertEquals(Dart.Reply("error 1", "missing argument \"pos\""), command(1, 4))
        assertEquals(Dart.Reply("error 4", "bad param \"command\""), command(1, 7))
        assertEquals(listOf("seekTo 5000"), received("com.example.player"))
        // Only the valid seek reached the app, and the reported position became 5000.
        assertEquals(listOf("state 2 5000 1"), brief())
    }

    @Test
    fun aSecondStartOfASessionFollowsTheNewPackageOnly() {
        session("com.example.player")
        session("com.example.radio")
        start(1, "com.example.player")
        // The second start for id 1 replaces player with radio.
        start(1, "com.example.radio")
        command(1, 0)
        // Pausing player from outside produces no event, since id 1 no longer follows it.
        activity.getSystemService(MediaSessionManager::class.java).getActiveSessions(null)
            .first { it.packageName == "com.example.player" }.transportControls.pause()
        dart.idle()
        assertEquals(listOf("play"), received("com.example.radio"))
        // Past the first two events, only radio's metadata and states appear and nothing from
        // player's pause.
        assertEquals(listOf("metadata com.example.radio song 1", "state 2 0 1", "state 3 0 1"), brief().drop(2))
    }

    @Test
    fun stoppingTwiceIsHarmlessAndEndsTheEvents() {
        session("com.example.player")
        start(1, "com.example.player")
        dart.call("mediaStop", mapOf("sessionId" to 1))
        // A second stop on the same id still answers success.
        assertEquals(Dart.Reply("success", null), dart.call("mediaStop", mapOf("sessionId" to 1)))
        events.clear()
        command(1, 0)
        activity.getSystemService(MediaSessionManager::class.java).getActiveSessions(null)[0].transportControls.play()
        dart.idle()
        assertEquals(listOf("play"), received("com.example.player"))
        // After the stop, no event reaches the list although the session keeps receiving commands.
        assertEquals(emptyList<String>(), brief())
    }
}
