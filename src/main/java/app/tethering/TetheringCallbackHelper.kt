package app.tethering

import android.net.TetheringManager

/** Hands a start-tethering callback to TetheringManager.startTethering under its framework type. */
object TetheringCallbackHelper {
    fun asTetheringCallback(callback: TetheringStartCallback): TetheringManager.StartTetheringCallback =
        callback
}
