package app.display2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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
            // 如果是广播事件是：WIFI热点打开与关闭
            val tmp = intent.getIntExtra("wifi_state", 0)
            // A restart left pending by setSsid, setBandPreference or setPassphrase resumes here
            // on 11; the flag is cleared first so a later broadcast cannot start tethering again.
            if (tmp == 11) {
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
            // 13 and 12 report true, matching isEnabled; 11 without a pending restart and any
            // other value report false.
            if (tmp != 13){
                controller.tetheringCallback?.invoke(tmp == 12)
                return
            }
            controller.tetheringCallback?.invoke(true)
        }else if(intent.action== "android.net.conn.TETHER_STATE_CHANGED"){
            val tmp=controller.wifiManager.wifiApState
            if (tmp == 11) {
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
            if (tmp != 13){
                controller.tetheringCallback?.invoke(tmp == 12)
                return
            }
            controller.tetheringCallback?.invoke(true)
        }
    }
}
