/*
 * Tells Flutter when the device leaves doze. On each idle-mode-changed broadcast it checks
 * PowerManager and, if the device is no longer idle, sends true on the DozeExit channel registered
 * at construction. Entering doze sends nothing. The sink sits in the companion, so all instances
 * share it and the latest listen replaces it.
 */
package app.icon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager

import com.example.car_launcher.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.BinaryMessenger

class DozeExitReceiver(private val context: MainActivity, messenger: BinaryMessenger) : BroadcastReceiver(),
    EventChannel.StreamHandler {
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        if (intent?.action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // From API 33 light idle also counts, so an exit needs both deep and light idle to be
            // off.
            val exit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                !powerManager.isDeviceIdleMode && !powerManager.isDeviceLightIdleMode
            } else {
                !powerManager.isDeviceIdleMode
            }
            if (exit) {
                dozeSink?.success(true)
            }
        }
    }

    override fun onListen(args: Any?, eventSink: EventChannel.EventSink?) {
        dozeSink = eventSink
    }

    override fun onCancel(args: Any?) {
        dozeSink = null
    }

    companion object {
        var dozeSink: EventChannel.EventSink? = null
        val intentFilter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
    }

    init {
        EventChannel(
            messenger,
            "com.example.car_launcher/DozeExit"
        ).setStreamHandler(this)
    }
}
