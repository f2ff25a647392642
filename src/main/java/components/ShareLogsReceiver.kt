package components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.ComponentName
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the pending shareLogs call: with the chosen target when the chooser reports one (the
 * system delivers that to the manifest's instance), or with null when the chooser ends without one.
 * The pending reply is shared by all instances and answered once.
 */
class ShareLogsReceiver : BroadcastReceiver() {
    lateinit var context: Context

    var pendingResult: MethodChannel.Result?
        get() = pending
        set(value) {
            pending = value
        }

    override fun onReceive(context: Context, intent: Intent) {
        val chosen = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        take()?.success(chosen?.flattenToString())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        take()?.success(null)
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
