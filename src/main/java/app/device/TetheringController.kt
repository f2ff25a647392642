/*
 * Controls the Wi-Fi hotspot: starting and stopping tethering, editing the AP's SSID, password and
 * band, and reporting availability and on/off state to callbacks. SSID, password and band changes
 * follow one pattern: record wasTethering, stop tethering, then write the new WifiConfiguration.
 * ApStateReceiver then sees the AP disabled and, because the flag is set, starts tethering again
 * with tetherCallback. start registers that receiver for AP and tether broadcasts, and stop
 * removes it.
 */
package app.device

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import app.icon.HotspotCallback
import app.view.HotspotController
import strings.StringUtils
import callbacks.ValueCallback

internal class TetheringController(
    val context: Context,
) : HotspotController {

    val phoneListener = ServiceStateListener(this, 0)
    val apReceiver = ApStateReceiver(this, context)
    /**
     * Receives the on/off state, once right away from setConfigListener and then from
     * ApStateReceiver on each broadcast.
     */
    var tetherStateCallback: ValueCallback? = null
    var simStateCallback: ValueCallback? = null
    val tetherCallback = TetheringCallback(this)
    private var use2GhzBand = false
    /**
     * Shared with ApStateReceiver. True means the next disabled AP state restarts tethering
     * instead of reporting off.
     */
    var wasTethering = false
    val wifiManager: WifiManager = context.getSystemService(WifiManager::class.java)
    val telephonyManager: TelephonyManager = context.getSystemService(TelephonyManager::class.java)
    val connectivityManager: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)

    /**
     * A missing configuration or key reads as an empty password. currentSsid falls back to
     * "CarCarAP", the same name setSsid writes for a blank one.
     */
    override fun currentPassword(): String {
        return wifiManager.getWifiApConfiguration()?.preSharedKey ?: ""
    }

    override fun currentSsid(): String {
        return wifiManager.getWifiApConfiguration()?.SSID ?: "CarCarAP"
    }

    override fun setConfigListener(callback: HotspotCallback?) {
        tetherStateCallback = callback
        if (callback != null) {
            callback.invoke(isEnabled())
        }
    }

    override fun disable() {
        if (isEnabled()) {
            connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI)
        }
    }

    override fun setSsid(ssid: String) {
        if (wifiManager.getWifiApConfiguration().SSID == ssid) return

        // The flag must be set before stopTethering so the disabled broadcast this causes finds it
        // set.
        wasTethering = isEnabled()
        if (wasTethering) {
            connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI)
        }

        var config = wifiManager.getWifiApConfiguration()
        config.SSID = if (StringUtils.isBlank(ssid)) "CarCarAP" else ssid
        wifiManager.setWifiApConfiguration(config)
    }

    /**
     * A null callback stops service-state updates. A non-null one starts them and gets the current
     * availability at once.
     */
    override fun setStateListener(callback: HotspotCallback?) {
        simStateCallback = callback
        if (callback != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE)
            callback.invoke(isAvailable())
        } else {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    override fun setMaxCompatibility(use2Ghz: Boolean) {
        // An unchanged value returns without touching the AP. Otherwise a running AP is stopped
        // and the new channel config is written before the receiver's restart.
        if (use2GhzBand == use2Ghz) return
        use2GhzBand = use2Ghz

        wasTethering = isEnabled()
        if (wasTethering) {
            connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI)
        }
        applyChannelConfig()
    }

    override fun isEnabled(): Boolean {
        val state = wifiManager.getWifiApState()
        return state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING
    }

    override fun stop() {
        if (apReceiver.registered) {
            apReceiver.context.unregisterReceiver(apReceiver)
            apReceiver.registered = false
        }
    }

    override fun start() {
        if (!apReceiver.registered) {
            val filter = IntentFilter("android.net.conn.TETHER_STATE_CHANGED")
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            apReceiver.context.registerReceiver(apReceiver, filter)
            apReceiver.registered = true
        }
    }

    /**
     * Does nothing without a SIM or tethering support. An AP that is already up is stopped and
     * then restarted by ApStateReceiver after the new channel config is written. Otherwise
     * tethering starts directly here. The timeout setting is written as 0 in both cases.
     */
    override fun enable() {
        if (!isAvailable()) return

        wasTethering = isEnabled()
        if (wasTethering) {
            connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI)
        }

        Settings.Global.putInt(
            context.getContentResolver(),
            "soft_ap_timeout_enabled", 0
        )

        applyChannelConfig()

        if (!wasTethering) {
            connectivityManager.startTethering(
                ConnectivityManager.TETHERING_WIFI, false,
                tetherCallback,
                Handler(Looper.getMainLooper()),
            )
        }
    }

    override fun setPassword(pass: String) {
        val old = wifiManager.getWifiApConfiguration().preSharedKey ?: ""
        if (old == pass) return

        wasTethering = isEnabled()
        if (wasTethering) {
            connectivityManager.stopTethering(ConnectivityManager.TETHERING_WIFI)
        }

        var config = wifiManager.getWifiApConfiguration()
        // Cleared so that exactly one scheme is set below.
        config.allowedKeyManagement.clear()
        // A blank password clears the key and leaves the AP open. A non-blank one stores the key for
        // WPA2.
        if (StringUtils.isBlank(pass)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.preSharedKey = ""
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK)
            config.preSharedKey = pass
        }
        wifiManager.setWifiApConfiguration(config)
    }

    /**
     * Any SIM card state except absent, including unknown, counts as present.
     */
    override fun isAvailable(): Boolean {
        return telephonyManager.getSimCardState() != TelephonyManager.SIM_STATE_ABSENT &&
                connectivityManager.isTetheringSupported()
    }

    /**
     * 5 GHz is chosen only on dual-band hardware that reports a country code.
     */
    fun supportsFiveGhz(): Boolean {
        if (!wifiManager.isDualBandSupported()) return false
        return wifiManager.getCountryCode() != null
    }

    /**
     * Example: with use2GhzBand false, dual-band support and a country code, the AP gets channel
     * 36 on 5 GHz. If either check fails, or 2 GHz is forced, it gets channel 1 on 2.4 GHz.
     */
    fun applyChannelConfig() {
        val config = wifiManager.getWifiApConfiguration()
        if (use2GhzBand) {
            config.apChannel = 1
            config.apBand = WifiConfiguration.AP_BAND_2GHZ
        } else if (supportsFiveGhz()) {
            config.apChannel = 36
            config.apBand = WifiConfiguration.AP_BAND_5GHZ
        } else {
            config.apChannel = 1
            config.apBand = WifiConfiguration.AP_BAND_2GHZ
        }
        wifiManager.setWifiApConfiguration(config)
    }
}
