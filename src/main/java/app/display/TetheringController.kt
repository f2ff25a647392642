/*
 * Controls the device's Wi-Fi hotspot: its SSID, passphrase and band, starting and stopping it,
 * and reporting hotspot and SIM availability through callbacks. Setters that need the hotspot off
 * set restartPending and stop tethering, then write the new configuration. TetherStateReceiver
 * restarts tethering when the AP reports disabled. Availability needs a SIM present and tethering
 * support. telephonyCallback is registered only while a state listener is set, and the receiver
 * only between start and stop.
 */
package app.display

import android.content.Context
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import app.icon.HotspotCallback
import app.tethering.TetheringStartCallback
import app.view.HotspotController

class TetheringController(val context: Context) : HotspotController {

    val wifiManager = context.getSystemService(WifiManager::class.java)
    val telephonyManager = context.getSystemService(TelephonyManager::class.java)
    val tetheringManager = context.getSystemService(TetheringManager::class.java)
    /**
     * Receives true while the hotspot is enabled or enabling; set through setConfigListener.
     */
    var tetheringStateCallback: ((Boolean) -> Unit)? = null
    var simStateCallback: ((Boolean) -> Unit)? = null
    var use24GHz = false
    /**
     * True when a setter stopped a running hotspot; TetherStateReceiver restarts tethering and
     * clears it.
     */
    var restartPending = false

    val tetheringCallback: TetheringManager.StartTetheringCallback =
        TetheringStartCallback(this)

    val telephonyCallback: TelephonyCallback =
        ServiceStateCallback(this)

    val stateReceiver = TetherStateReceiver(this, context)

    /**
     * A fixed name is returned when the configuration has no SSID.
     */
    override fun currentSsid(): String = wifiManager.softApConfiguration.ssid ?: "CarCarAP"
    override fun currentPassword(): String = wifiManager.softApConfiguration.passphrase ?: ""

    override fun setConfigListener(callback: HotspotCallback?) {
        tetheringStateCallback = callback
        if (callback != null) {
            // A newly set listener gets the current hotspot state at once.
            callback.invoke(isEnabled())
        }
    }

    override fun disable() {
        if (isEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
    }

    override fun setSsid(ssid: String) {
        val config = wifiManager.softApConfiguration
        if (config.ssid == ssid) return
        val task = { applySsid(config, ssid, this) }
        // When the hotspot is off, the SSID is only saved and restartPending stays false;
        // otherwise the stop is requested before the new SSID is written.
        restartPending = isEnabled()
        if (restartPending) tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        task()
    }

    override fun setStateListener(callback: HotspotCallback?) {
        simStateCallback = callback
        if (callback != null) {
            telephonyManager.registerTelephonyCallback(
                context.mainExecutor, telephonyCallback
            )
            // Reports current availability at once after registering; passing null unregisters the
            // telephony callback instead.
            simStateCallback!!.invoke(isAvailable())
            return
        }
        telephonyManager.unregisterTelephonyCallback(telephonyCallback)
    }

    override fun setMaxCompatibility(enabled: Boolean) {
        // Does nothing when the band choice is unchanged; otherwise the hotspot is stopped if
        // running and the new channel is written.
        if (use24GHz == enabled) return
        use24GHz = enabled
        restartPending = isEnabled()
        if (restartPending) tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        applyChannel()
    }

    override fun isEnabled(): Boolean {
        val state = wifiManager.wifiApState
        return (state == WifiManager.WIFI_AP_STATE_ENABLED) ||
                (state == WifiManager.WIFI_AP_STATE_ENABLING)
    }

    override fun stop() {
        val r = stateReceiver
        if (r.registered) {
            r.context.unregisterReceiver(r)
            r.registered = false
        }
    }

    override fun enable() {
        if (!isAvailable()) return
        // A running hotspot is stopped without setting restartPending, because this method starts
        // tethering itself below.
        if (isEnabled()) tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        applyChannel()
        val builder = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        // Auto shutdown is turned off so the hotspot is not shut down by the system's
        // auto-shutdown.
        builder.setAutoShutdownEnabled(false)
        wifiManager.setSoftApConfiguration(builder.build())
        tetheringManager.startTethering(
            TetheringManager.TETHERING_WIFI,
            context.mainExecutor,
            tetheringCallback,
        )
    }

    override fun setPassword(passphrase: String) {
        val config = wifiManager.softApConfiguration
        val current = config.passphrase ?: ""
        if (current == passphrase) return
        restartPending = isEnabled()
        if (restartPending) tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        val builder = SoftApConfiguration.Builder(config)
        // A blank passphrase makes an open network; any other value uses WPA2-PSK.
        if (passphrase.isBlank()) builder.setPassphrase(null, SoftApConfiguration.SECURITY_TYPE_OPEN)
        else builder.setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        wifiManager.setSoftApConfiguration(builder.build())
    }

    override fun isAvailable(): Boolean {
        return telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT &&
                tetheringManager.isTetheringSupported
    }

    fun applyChannel() {
        val builder = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        // Example: with use24GHz false on a device that supports 5 GHz, channel 36 on the 5 GHz
        // band is set; without 5 GHz support, channel 1 on 2.4 GHz.
        if (use24GHz) {
            builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        } else if (wifiManager.is5GHzBandSupported()) {
            builder.setChannel(36, SoftApConfiguration.BAND_5GHZ)
        } else {
            builder.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        }
        wifiManager.setSoftApConfiguration(builder.build())
    }

    override fun start() {
        val r = stateReceiver
        if (!r.registered) {
            // Listens for both tether state changes and AP state changes, which
            // TetherStateReceiver handles alike.
            val filter = IntentFilter(TetheringManager.ACTION_TETHER_STATE_CHANGED)
            filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
            r.context.registerReceiver(r, filter)
            r.registered = true
        }
    }

    companion object {
        fun applySsid(
            config: SoftApConfiguration, ssid: String, controller: TetheringController
        ) {
            // The builder copies the configuration read before tethering was stopped, so only the
            // SSID changes.
            val builder = SoftApConfiguration.Builder(config)
            builder.setSsid(ssid)
            controller.wifiManager.setSoftApConfiguration(builder.build())
        }
    }
}
