/*
 * Receives hotspot broadcasts for TetherController and either finishes a pending restart or
 * reports on/off to its tetherStateCallback. AP state broadcasts carry the state in an extra.
 * Tether state broadcasts are answered by reading the current AP state from WifiManager. Both go
 * through the same rule: when disabled and restartPending, start again; otherwise report.
 */
package app.tethering

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.TetheringManager
import android.net.wifi.WifiManager

class TetherStateReceiver(
    val controller: TetherController,
    val context: Context
) : BroadcastReceiver() {

    var registered = false

    override fun onReceive(receiverContext: Context, intent: Intent) {
        val callback = controller.startCallback
        val action = intent.action.orEmpty()
        val isWifiApState = action == WifiManager.WIFI_AP_STATE_CHANGED_ACTION

        if (isWifiApState) {
            val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
            if (wifiState == WifiManager.WIFI_AP_STATE_DISABLED) {
                // The hotspot was stopped to apply new settings; bring it back up
                if (controller.restartPending) {
                    // Cleared before restarting so a later disabled broadcast reports off instead
                    // of starting again; whichever of the two broadcasts first sees the disabled
                    // state performs the single restart.
                    controller.restartPending = false
                    controller.tetheringManager.startTethering(
                        TetheringManager.TETHERING_WIFI,
                        receiverContext.mainExecutor,
                        TetheringCallbackHelper.asTetheringCallback(callback)
                    )
                    return
                }

                controller.tetherStateCallback?.invoke(false)
                return
            }

            // ENABLING counts as on, as in TetherController.isEnabled, so listeners see the hotspot as up
            // before it finishes starting.
            val isEnabled = wifiState == WifiManager.WIFI_AP_STATE_ENABLED ||
                wifiState == WifiManager.WIFI_AP_STATE_ENABLING
            controller.tetherStateCallback?.invoke(isEnabled)
            return
        }

        // Any other action is ignored.
        if (action != TetheringManager.ACTION_TETHER_STATE_CHANGED) {
            return
        }

        // This broadcast's own extras are not read; the current AP state decides the outcome.
        val tetherState = controller.wifiManager.wifiApState
        if (tetherState == WifiManager.WIFI_AP_STATE_DISABLED) {
            if (controller.restartPending) {
                controller.restartPending = false
                controller.tetheringManager.startTethering(
                    TetheringManager.TETHERING_WIFI,
                    receiverContext.mainExecutor,
                    TetheringCallbackHelper.asTetheringCallback(callback)
                )
                return
            }

            controller.tetherStateCallback?.invoke(false)
            return
        }

        val isEnabled = tetherState == WifiManager.WIFI_AP_STATE_ENABLED ||
            tetherState == WifiManager.WIFI_AP_STATE_ENABLING
        controller.tetherStateCallback?.invoke(isEnabled)
    }
}
