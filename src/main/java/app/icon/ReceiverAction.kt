package app.icon

import android.util.Log

/** Runs when a followed log ends; kind names the caller. */
class ReceiverAction(val kind: Int) : () -> Unit {
    override fun invoke() {
        Log.d("LogcatMonitor", "monitor ended")
    }
}
