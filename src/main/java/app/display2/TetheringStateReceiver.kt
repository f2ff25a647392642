package app.display2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.net.TetheringManager
import app.tethering.TetheringCallbackHelper

class TetheringStateReceiver(val controller: HotspotController, val context: Context):BroadcastReceiver() {
    var registered = false

    /**
     * Both actions run the same state logic: the AP broadcast reads the wifi_state extra,
     * defaulting to 0, while the tether broadcast re-reads wifiApState.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val startCallback=controller.startCallback
        if (intent.action == "android.net.wifi.WIFI_AP_STATE_CHANGED") {
            // The Wi-Fi hotspot was turned on or off.
            val apState = intent.getIntExtra("wifi_state", 0)
            // A restart left pending by setSsid, setBandPreference or setPassphrase resumes here
            // when the AP is disabled; the flag is cleared first so a later broadcast cannot start
            // tethering again.
            if (apState == WifiManager.WIFI_AP_STATE_DISABLED) {
                if(controller.restartPending){
                    controller.restartPending=false
                    controller.tetheringManager.startTethering(
                        TetheringManager.TETHERING_WIFI,
                        context.mainExecutor,
                        TetheringCallbackHelper.asTetheringCallback(startCallback)
                    )
                    return
                }
                controller.tetheringCallback?.invoke(false)
                return
            }
            // Enabled and enabling report true, matching isEnabled; disabled without a pending
            // restart and any other state report false.
            if (apState != WifiManager.WIFI_AP_STATE_ENABLED){
                controller.tetheringCallback?.invoke(apState == WifiManager.WIFI_AP_STATE_ENABLING)
                return
            }
            controller.tetheringCallback?.invoke(true)
        }else if(intent.action== "android.net.conn.TETHER_STATE_CHANGED"){
            val apState=controller.wifiManager.wifiApState
            if (apState == WifiManager.WIFI_AP_STATE_DISABLED) {
                if(controller.restartPending){
                    controller.restartPending=false
                    controller.tetheringManager.startTethering(
                        TetheringManager.TETHERING_WIFI,
                        context.mainExecutor,
                        TetheringCallbackHelper.asTetheringCallback(startCallback)
                    )
                    return
                }
                controller.tetheringCallback?.invoke(false)
                return
            }
            if (apState != WifiManager.WIFI_AP_STATE_ENABLED){
                controller.tetheringCallback?.invoke(apState == WifiManager.WIFI_AP_STATE_ENABLING)
                return
            }
            controller.tetheringCallback?.invoke(true)
        }
    }
}
