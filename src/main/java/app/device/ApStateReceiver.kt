/*
 * Turns Wi-Fi hotspot and tethering broadcasts into true/false calls on the controller's
 * tetherStateCallback. It also restarts tethering when the controller stopped the access point
 * only to change its configuration. Both broadcast actions map AP states the same way: one takes
 * the state from the intent extra, and the other reads it from the controller's WifiManager. The
 * controller's wasTethering flag is the state the two classes share. The controller's setters
 * raise it before stopping the AP, and this receiver clears it when the disabled state arrives.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper

internal class ApStateReceiver(
    private val controller: TetheringController,
    val context: Context,
) : BroadcastReceiver() {

    /**
     * Set and cleared by TetheringController.start and stop, which check it first so the receiver
     * is not registered twice or unregistered while it is not registered.
     */
    var registered = false

    /**
     * The callback is read again in each branch and skipped when null, so broadcasts before
     * setConfigListener, or after it is given null, report nothing, though the restart path still
     * runs.
     */
    override fun onReceive(receiverContext: Context, intent: Intent) {
        if (intent.action == "android.net.wifi.WIFI_AP_STATE_CHANGED") {
            // A missing extra reads as 0, which falls to the else branch and reports not
            // tethering. Enabling and enabled count as tethering, matching
            // TetheringController.isTethering.
            when (intent.getIntExtra("wifi_state", 0)) {
                WifiManager.WIFI_AP_STATE_ENABLED, WifiManager.WIFI_AP_STATE_ENABLING -> {
                    val callback = controller.tetherStateCallback
                    if (callback != null) {
                        callback.invoke(true)
                    }
                }
                // AP disabled: restart it if it was only stopped to apply a new configuration
                WifiManager.WIFI_AP_STATE_DISABLED -> {
                    // wasTethering is cleared before restarting, so the disabled state from a
                    // later stop reports false instead of starting tethering again. Example:
                    // setSsid on a running AP raises the flag and stops tethering. The resulting
                    // disabled broadcast clears the flag and starts tethering, and no false
                    // reaches the callback.
                    if (controller.wasTethering) {
                        controller.wasTethering = false
                        controller.connectivityManager.startTethering(
                            ConnectivityManager.TETHERING_WIFI, false,
                            controller.tetherCallback,
                            Handler(Looper.getMainLooper()),
                        )
                    } else {
                        val callback = controller.tetherStateCallback
                        if (callback != null) {
                            callback.invoke(false)
                        }
                    }
                }
                else -> {
                    // Failing and disabling states, and any unknown value, report false.
                    val callback = controller.tetherStateCallback
                    if (callback != null) {
                        callback.invoke(false)
                    }
                }
            }
        } else if (intent.action == "android.net.conn.TETHER_STATE_CHANGED") {
            // Here the AP state is queried from WifiManager rather than taken from the intent,
            // then sorted into the same three cases.
            when (controller.wifiManager.getWifiApState()) {
                WifiManager.WIFI_AP_STATE_ENABLED, WifiManager.WIFI_AP_STATE_ENABLING -> {
                    val callback = controller.tetherStateCallback
                    if (callback != null) {
                        callback.invoke(true)
                    }
                }
                WifiManager.WIFI_AP_STATE_DISABLED -> {
                    // Either action can see the disabled state first, and whichever does clears
                    // wasTethering, so only one restart is requested per stop.
                    if (controller.wasTethering) {
                        controller.wasTethering = false
                        controller.connectivityManager.startTethering(
                            ConnectivityManager.TETHERING_WIFI, false,
                            controller.tetherCallback,
                            Handler(Looper.getMainLooper()),
                        )
                    } else {
                        val callback = controller.tetherStateCallback
                        if (callback != null) {
                            callback.invoke(false)
                        }
                    }
                }
                else -> {
                    val callback = controller.tetherStateCallback
                    if (callback != null) {
                        callback.invoke(false)
                    }
                }
            }
        }
    }
}
