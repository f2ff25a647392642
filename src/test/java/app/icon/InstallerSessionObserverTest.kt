/*
 * Each test builds an InstallerSessionObserver over the application context and installs STORE as
 * a system app next to an installed maps app. It passes a sink through onListen that keeps every
 * event map the observer sends. Sessions made through session() are either fed to the observer's
 * callbacks one by one or replayed through reportExistingSessions.
 */
package app.icon

import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Apps
import standin.PackageInstallerStandIn

/** Which installer sessions InstallerSessionObserver reports, and with which promise. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class InstallerSessionObserverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = InstallerSessionObserver(context, IconRenderer(context))
    private val events = ArrayList<Map<*, *>>()

    init {
        // Only sessions owned by this system app get a promise below.
        Apps.install(mapOf("packageName" to STORE, "system" to true))
        Apps.install(mapOf("packageName" to "com.example.maps"))
        // Each event is kept as a map; errors and end of stream are ignored.
        observer.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    /** A session of STORE for an app not installed, asked for by the user, with icon and label; changed by more. */
    private fun session(vararg more: Pair<String, Any?>) = PackageInstallerStandIn.session(
        mapOf("installer" to STORE, "packageName" to "com.example.news", "label" to "News", "icon" to "#FB8C00") + more) as Int

    @Test
    fun onlyUserRequestedSessionsWithIconAndLabelOfAppsNotInstalledFromTrustedInstallersGetAPromise() {
        // Each variant changes one field of the default session.
        val sessions = listOf(
            session(),
            session("installer" to "com.example.unknown"),
            session("packageName" to null),
            session("userRequested" to false),
            session("icon" to null),
            session("label" to null),
            session("packageName" to "com.example.maps"),
        )
        sessions.forEach { observer.onBadgingChanged(it) }
        // All seven sessions send an event, but only the unchanged one carries a promise. An
        // unknown installer, no package name, a session not asked for by the user, no icon, no
        // label, or a package already installed each yield an event without one.
        assertEquals(listOf(true, false, false, false, false, false, false), events.map { it["promise"] != null })
    }

    @Test
    fun existingSessionsAreReplayedAsCreatedWhenVerifiedAndNotKnownAsActive() {
        val verified = session()
        val known = session()
        session("installer" to "com.example.unknown")
        // Marking known as active sends an event with active set to true.
        observer.onActiveChanged(known, true)
        assertEquals(true, events.last()["active"])
        events.clear()
        // The replay sends verified alone, as type 0. known is already active, and the third
        // session's installer is unknown.
        observer.reportExistingSessions()
        assertEquals(listOf(verified to 0), events.map { it["sessionId"] to it["type"] })
    }

    companion object {
        const val STORE = "com.example.store"
    }
}
