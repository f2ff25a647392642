package components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the pending shareLogs call: true when the chooser reports that a target was picked (the
 * system delivers that to the manifest's instance; the sender is immutable, so the chosen component
 * itself is not filled in), or false when the chooser ends without one. The pending reply is shared
 * by all instances and answered once.
 */
class ShareLogsReceiver : BroadcastReceiver() {
    lateinit var context: Context

    var pendingResult: MethodChannel.Result?
        get() = pending
        set(value) {
            pending = value
        }

    override fun onReceive(context: Context, intent: Intent) {
        take()?.success(true)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        take()?.success(false)
    }

    private fun take(): MethodChannel.Result? = synchronized(ShareLogsReceiver::class.java) {
        val result = pending
        pending = null
        result
    }

    companion object {
        const val REQUEST_CODE = 17062003
        private var pending: MethodChannel.Result? = null
    }
}
