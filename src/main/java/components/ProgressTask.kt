package components

import android.media.session.PlaybackState
import android.os.SystemClock
import java.util.TimerTask

/** Each tick sends the playing session's current position, worked out from its last state. */
class ProgressTask(val session: MediaSessionTracker) : TimerTask() {
    override fun run() {
        val state = session.controller?.playbackState ?: return
        if (state.state != PlaybackState.STATE_PLAYING) return
        val elapsed = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
        val position = state.position + (elapsed * state.playbackSpeed).toLong()
        session.send(mapOf("type" to "progress", "position" to position))
    }
}
