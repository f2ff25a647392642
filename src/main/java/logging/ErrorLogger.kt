package logging

import android.util.Log

/** Logs a failure that the caller goes on after. */
object ErrorLogger {
    fun log(e: Throwable) {
        Log.e("AppView", "Remote call failed", e)
    }
}
