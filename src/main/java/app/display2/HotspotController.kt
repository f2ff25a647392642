/*
 * Controls the Wi-Fi hotspot by editing the soft AP configuration through WifiManager and starting
 * or stopping Wi-Fi tethering through TetheringManager. Changes to name, password or band while
 * the hotspot is on stop tethering and set restartPending; TetheringStateReceiver, registered by
 * start, restarts tethering once the AP reports disabled. tetheringCallback receives the enabled
 * state and simCallback receives availability. Each configuration write starts from the current
 * configuration, so earlier edits are kept.
 */
package app.display2

import android.annotation.TargetApi
import android.content.Context
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import app.display.ServiceStateCallback
import app.icon.HotspotCallback
import app.tethering.TetheringCallbackHelper
import app.tethering.TetheringStartCallback
import callbacks.ValueCallback
import strings.StringUtils

class HotspotController(val context: Context) : app.view.HotspotController{
    /**
     * The same callback object is given to startTethering here and by TetheringStateReceiver's
     * restart.
     */
    val startCallback=TetheringStartCallback(this, 2)
    var tetheringCallback: ValueCallback? = null
    var simCallback: ValueCallback? = null
    val telephonyCallback = ServiceStateCallback(this, 1)
    val stateReceiver=TetheringStateReceiver(this, context)
    var use24GHz = false
    /**
     * Records whether the AP was on before a change; TetheringStateReceiver clears it and restarts
     * tethering when the AP reaches disabled.
     */
    var restartPending=false
    val wifiManager:WifiManager=context.getSystemService(WifiManager::class.java)
    val telephonyManager:TelephonyManager=context.getSystemService(TelephonyManager::class.java)
    val tetheringManager:TetheringManager=context.getSystemService(TetheringManager::class.java)

    override fun currentPassword(): String
        {
            // A null passphrase, as set for an open network by setPassword, is returned as an
            // empty string.
            return this.wifiManager.softApConfiguration.passphrase?:""
        }
    override fun currentSsid(): String
        {
            // 取得wifi热点配置名称
            return this.wifiManager.softApConfiguration.ssid?:"CarCarAP";
        }

    /**
     * The new listener is told the current state at once; null clears it.
     */
    override fun setConfigListener(callback: HotspotCallback?) {
        tetheringCallback=callback
        callback?.invoke(isEnabled())
    }

    override fun disable() {
        if (isEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
    }

    /**
     * The registered flag keeps the receiver from being registered twice; it listens for tether
     * and AP state broadcasts.
     */
    override fun start() {
        if(!stateReceiver.registered) {
            val filter=IntentFilter("android.net.conn.TETHER_STATE_CHANGED")
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            stateReceiver.context.registerReceiver(stateReceiver, filter)
            stateReceiver.registered = true
        }
    }

    override fun setSsid(ssid: String) {
        val config = wifiManager.softApConfiguration
        if (config.ssid == ssid) return
        // The current config and new name go to SoftApConfigTask, which runs only after tethering
        // has been stopped.
        val updateTask= SoftApConfigTask(config, ssid, this, 1)
        restartPending=isEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        updateTask.invoke()
    }

    /**
     * A non-null callback registers for telephony updates and gets availability at once; null
     * unregisters.
     */
    override fun setStateListener(callback: HotspotCallback?) {
        simCallback=callback
        val wrapped = CallbackWrapper.wrap(this.telephonyCallback)
        if(callback!=null) {
            telephonyManager.registerTelephonyCallback(context.mainExecutor, wrapped)
            simCallback!!.invoke(isAvailable())
            return
        }
        telephonyManager.unregisterTelephonyCallback(wrapped)
    }

    /**
     * A repeated value returns early without stopping tethering.
     */
    override fun setMaxCompatibility(use24GHz: Boolean) {
        if (this.use24GHz == use24GHz) return
        this.use24GHz = use24GHz
        restartPending=isEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        applyChannel()
    }

    override fun isEnabled(): Boolean {
        val apState = wifiManager.wifiApState
        // Enabling counts as enabled, so disable and enable also stop an AP that is still
        // starting.
        return apState == WifiManager.WIFI_AP_STATE_ENABLED || apState == WifiManager.WIFI_AP_STATE_ENABLING
    }

    /**
     * Any SIM state other than absent counts as present; tethering support must also be reported.
     */
    override fun isAvailable(): Boolean {
        return (telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT) && tetheringManager.isTetheringSupported()
    }

    override fun stop() {
        if(stateReceiver.registered) {
            stateReceiver.context.unregisterReceiver(stateReceiver)
            stateReceiver.registered=false
        }
    }

    /**
     * Nothing happens without a SIM or tethering support. A running AP is stopped without setting
     * restartPending, then the channel is applied, auto shutdown turned off and tethering started
     * directly.
     */
    override fun enable() {
        if (!isAvailable()) return
        if (isEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        this.applyChannel()
        var config = wifiManager.softApConfiguration
        var newConfig = SoftApConfiguration.Builder(config)
        newConfig.setAutoShutdownEnabled(false)
        wifiManager.setSoftApConfiguration(newConfig.build())
        tetheringManager.startTethering(
            TetheringManager.TETHERING_WIFI,
            context.mainExecutor,
            TetheringCallbackHelper.asTetheringCallback(startCallback)
        )
    }

    override fun setPassword(passphrase: String) {
        val config = wifiManager.softApConfiguration
        val oldPass = config.passphrase ?: ""
        if (oldPass == passphrase) return
        restartPending=isEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        var newConfig = SoftApConfiguration.Builder(config)
        // An empty passphrase makes the hotspot open; any other value uses WPA2-PSK.
        if (StringUtils.isEmpty(passphrase)) {
            newConfig.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
        } else {
            newConfig.setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        }
        wifiManager.setSoftApConfiguration(newConfig.build())
    }

    fun applyChannel() {
        val config=wifiManager.softApConfiguration
        val newConfig=SoftApConfiguration.Builder(config)
        // Channel 1 on 2.4 GHz when compatibility is asked for or 5 GHz is unsupported; otherwise
        // channel 36 on 5 GHz.
        if (use24GHz) {
            newConfig.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        }else if (wifiManager.is5GHzBandSupported) {
            newConfig.setChannel(36, SoftApConfiguration.BAND_5GHZ)
        }else{
            newConfig.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        }
        wifiManager.setSoftApConfiguration(newConfig.build())
    }

    companion object{
        @JvmStatic
        @TargetApi(Build.VERSION_CODES.S)
        fun copyWithSsid(configuration: SoftApConfiguration, ssid: String, controller: HotspotController){
            val builder=SoftApConfiguration.Builder(configuration)
            builder.setSsid(ssid)
            controller.wifiManager.setSoftApConfiguration(builder.build())
        }
    }
}
