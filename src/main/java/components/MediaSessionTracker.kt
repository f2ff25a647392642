/*
 * Follows the active media session of one package and streams its changes to the Dart side as
 * maps, each tagged with a type and this tracker's sessionId. connect picks the package's first
 * controller, moves controllerCallback onto it and sends a fresh metadata and state snapshot.
 * controllerCallback then forwards metadata and playback changes and reports a destroyed session.
 * Every event goes through send, which delivers it on the UI thread and drops it while events has
 * no sink.
 */
package components

import android.app.Activity
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import hotspot.HotspotState
import java.util.Timer

/**
 * Follows the active media session of one package for the Dart side's sessionId, and sends its
 * metadata, playback state and progress through the holder's event sink.
 */
class MediaSessionTracker(val activity: Activity, val sessionId: Int, val events: HotspotState) {
    val sessionManager: MediaSessionManager = activity.getSystemService(MediaSessionManager::class.java)
    var active = false
    var controller: MediaController? = null
    var metadata: MediaMetadata? = null
    var packageName: String? = null
    var timer: Timer? = null

    /**
     * Stores the new metadata in the field first, so that sendMetadata, which reads only the
     * field, sends the latest values.
     */
    val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            this@MediaSessionTracker.metadata = metadata
            sendMetadata()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            sendState(state)
        }

        override fun onSessionDestroyed() {
            controller?.unregisterCallback(this)
            controller = null
            metadata = null
            send(mapOf("type" to "destroyed"))
        }
    }

    val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        connect(packageName, controllers)
    }

    /** Follows the first active session of packageName, from controllers or the active list. */
    fun connect(packageName: String?, controllers: List<MediaController>?) {
        val found = (controllers ?: sessionManager.getActiveSessions(null))
            .firstOrNull { it.packageName == packageName }
        // Comparing tokens makes a repeat call for the session already followed send nothing. Null
        // counts as equal to null, so when no session is found and none is followed, no empty
        // events go out either.
        if (found?.sessionToken == controller?.sessionToken) return
        controller?.unregisterCallback(controllerCallback)
        controller = found
        metadata = found?.metadata
        found?.registerCallback(controllerCallback)
        sendMetadata()
        sendState(found?.playbackState)
    }

    fun sendMetadata() {
        val data = metadata
        send(
            mapOf(
                "type" to "metadata",
                "title" to data?.getString(MediaMetadata.METADATA_KEY_TITLE),
                "artist" to data?.getString(MediaMetadata.METADATA_KEY_ARTIST),
                "album" to data?.getString(MediaMetadata.METADATA_KEY_ALBUM),
                "duration" to data?.getLong(MediaMetadata.METADATA_KEY_DURATION),
            )
        )
    }

    fun sendState(state: PlaybackState?) {
        send(mapOf("type" to "state", "state" to state?.state, "position" to state?.position))
    }

    /** Sends on the main thread; the progress timer calls this from its own thread. */
    fun send(event: Map<String, Any?>) {
        // Copied into a mutable map so that sessionId can be added without changing the caller's
        // map.
        val message = HashMap(event)
        message["sessionId"] = sessionId
        activity.runOnUiThread { events.sink?.success(message) }
    }
}
