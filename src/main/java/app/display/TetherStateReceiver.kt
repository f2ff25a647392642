/*
 * Handles hotspot and tethering broadcasts for a TetheringController. It restarts Wi-Fi tethering
 * after a stop that a configuration change requested, and otherwise reports on or off through
 * tetheringStateCallback. Both actions share the same state handling; the AP-state broadcast reads
 * the state from its extra, while the tether broadcast queries WifiManager.
 * TetheringController.start and stop register and unregister it through registered.
 */
package app.display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.TetheringManager
import android.net.wifi.WifiManager

class TetherStateReceiver(
    val controller: TetheringController, val context: Context
) : BroadcastReceiver() {
    /**
     * Set by TetheringController.start and stop so the receiver is neither registered twice nor
     * unregistered when not registered.
     */
    var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        val ctrl = controller
        val cb = ctrl.tetheringCallback
        val action = intent.action

        if (action == WifiManager.WIFI_AP_STATE_CHANGED_ACTION) {
            val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
            when (state) {
                WifiManager.WIFI_AP_STATE_DISABLED -> {
                    // the hotspot was stopped to apply a new configuration: bring it back up
                    if (ctrl.restartPending) {
                        // The flag is cleared before restarting, so the next disabled report is
                        // passed on as off instead of causing another restart.
                        ctrl.restartPending = false
                        ctrl.tetheringManager.startTethering(
                            TetheringManager.TETHERING_WIFI,
                            context.mainExecutor,
                            cb,
                        )
                    } else {
                        ctrl.tetheringStateCallback?.invoke(false)
                    }
                }

                // Enabling already counts as on, matching TetheringController.isEnabled.
                WifiManager.WIFI_AP_STATE_ENABLED, WifiManager.WIFI_AP_STATE_ENABLING -> {
                    ctrl.tetheringStateCallback?.invoke(true)
                }

                else -> {
                    // Any other state, such as disabling or failed, is reported as off.
                    ctrl.tetheringStateCallback?.invoke(false)
                }
            }
        } else if (action == TetheringManager.ACTION_TETHER_STATE_CHANGED) {
            // The AP state is read from WifiManager for this action rather than from the intent.
            val state = ctrl.wifiManager.wifiApState
            when (state) {
                WifiManager.WIFI_AP_STATE_DISABLED -> {
                    if (ctrl.restartPending) {
                        ctrl.restartPending = false
                        ctrl.tetheringManager.startTethering(
                            TetheringManager.TETHERING_WIFI,
                            context.mainExecutor,
                            cb,
                        )
                    } else {
                        ctrl.tetheringStateCallback?.invoke(false)
                    }
                }

                WifiManager.WIFI_AP_STATE_ENABLED, WifiManager.WIFI_AP_STATE_ENABLING -> {
                    ctrl.tetheringStateCallback?.invoke(true)
                }

                else -> {
                    ctrl.tetheringStateCallback?.invoke(false)
                }
            }
        }
    }
}
