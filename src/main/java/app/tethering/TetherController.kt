/*
 * Controls the Wi-Fi hotspot through TetheringManager and the WifiManager soft AP configuration. A
 * settings change while the hotspot runs stops tethering and sets restartPending.
 * TetherStateReceiver later sees the AP disabled and starts it again with the new settings.
 * tetherStateCallback receives on/off state from both this class and the receiver.
 * simStateCallback receives availability, through ServiceStateListener, for as long as it is set.
 * start() and stop() register and unregister the receiver.
 */
package app.tethering

import android.content.Context
import android.content.IntentFilter
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import app.device.ServiceStateListener
import app.icon.HotspotCallback
import app.view.HotspotController

class TetherController(val context: Context) : HotspotController {

    /**
     * Set by setConfigListener and called with true or false for the hotspot's on state.
     */
    var tetherStateCallback: ((Boolean) -> Unit)? = null
    var simStateCallback: ((Boolean) -> Unit)? = null
    var use24GHz: Boolean = false
    /**
     * True only between a settings change stopping a running hotspot and the receiver restarting
     * it; the receiver clears it before restarting.
     */
    var restartPending: Boolean = false

    val wifiManager = context.getSystemService(WifiManager::class.java)
    val telephonyManager = context.getSystemService(TelephonyManager::class.java)
    val tetheringManager = context.getSystemService(TetheringManager::class.java)
    val startCallback = TetheringStartCallback(this, 0)
    val phoneStateListener = ServiceStateListener(this, 1)
    val receiver = TetherStateReceiver(this, context)

    /**
     * Falls back to a fixed SSID when the configuration has none.
     */
    override fun currentSsid(): String = wifiManager.softApConfiguration.ssid ?: "CarCarAP"

    override fun currentPassword(): String = wifiManager.softApConfiguration.passphrase ?: ""

    override fun isEnabled(): Boolean
        {
            val state = wifiManager.wifiApState
            return state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING
        }

    /**
     * Needs a SIM that is not absent and tethering support on the device.
     */
    override fun isAvailable(): Boolean =
        telephonyManager.simCardState != TelephonyManager.SIM_STATE_ABSENT && tetheringManager.isTetheringSupported

    /**
     * Forces the channel from the use24GHz setting and hardware support; e.g. use24GHz false on a
     * device without 5 GHz still gives channel 1 on 2.4 GHz, while 5 GHz support gives channel 36.
     */
    fun applyChannel() {
        val config = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        val shouldUse24GHz = use24GHz || !wifiManager.is5GHzBandSupported()

        if (shouldUse24GHz) {
            config.setChannel(1, SoftApConfiguration.BAND_2GHZ)
        } else {
            config.setChannel(36, SoftApConfiguration.BAND_5GHZ)
        }

        wifiManager.setSoftApConfiguration(config.build())
    }

    override fun setSsid(value: String) {
        val currentConfig = wifiManager.softApConfiguration
        if (currentConfig.ssid == value) {
            return
        }

        // Computed before stopping, so a hotspot that was off stays off after the new SSID is
        // written.
        restartPending = isEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        applySsid(currentConfig, value, this)
    }

    override fun setPassword(value: String) {
        val currentConfig = wifiManager.softApConfiguration
        val currentPassphrase = currentConfig.passphrase ?: ""
        if (currentPassphrase == value) {
            return
        }

        restartPending = isEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }

        val config = SoftApConfiguration.Builder(currentConfig)
        // A blank or whitespace-only value clears the passphrase; any other value is stored as
        // given.
        if (value.isBlank()) {
            config.setPassphrase(null, 0)
        } else {
            config.setPassphrase(value, 1)
        }
        wifiManager.setSoftApConfiguration(config.build())
    }

    /**
     * No-op when the setting is unchanged; otherwise the same stop-and-restart flow applies, and
     * the channel is rewritten at once.
     */
    override fun setMaxCompatibility(use24G: Boolean) {
        if (use24GHz == use24G) {
            return
        }

        use24GHz = use24G
        restartPending = isEnabled()
        if (restartPending) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
        applyChannel()
    }

    /**
     * Guarded by the receiver's own flag, so repeated calls register once; both AP state and
     * tether state broadcasts are received.
     */
    override fun start() {
        if (!receiver.registered) {
            val filter = IntentFilter(TetheringManager.ACTION_TETHER_STATE_CHANGED).apply {
                addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
            }
            receiver.context.registerReceiver(receiver, filter)
            receiver.registered = true
        }
    }

    override fun stop() {
        if (receiver.registered) {
            receiver.context.unregisterReceiver(receiver)
            receiver.registered = false
        }
    }

    /**
     * A running hotspot is stopped here without setting restartPending, so the receiver only
     * reports it off, and startTethering below requests the new start. Auto shutdown is turned off
     * before starting.
     */
    override fun enable() {
        if (!isAvailable()) {
            return
        }

        if (isEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }

        applyChannel()

        val config = SoftApConfiguration.Builder(wifiManager.softApConfiguration)
        config.setAutoShutdownEnabled(false)
        wifiManager.setSoftApConfiguration(config.build())

        tetheringManager.startTethering(
            TetheringManager.TETHERING_WIFI,
            context.mainExecutor,
            TetheringCallbackHelper.asTetheringCallback(startCallback)
        )
    }

    override fun disable() {
        if (isEnabled()) {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI)
        }
    }

    /**
     * The new callback gets the current state at once; passing null stops later reports.
     */
    override fun setConfigListener(callback: HotspotCallback?) {
        tetherStateCallback = callback
        callback?.invoke(isEnabled())
    }

    /**
     * Service state is listened to only while a callback is set, and a new callback gets
     * availability straight away.
     */
    override fun setStateListener(callback: HotspotCallback?) {
        simStateCallback = callback
        val flags = if (callback != null) {
            PhoneStateListener.LISTEN_SERVICE_STATE
        } else {
            PhoneStateListener.LISTEN_NONE
        }
        telephonyManager.listen(phoneStateListener, flags)

        if (callback != null) {
            simStateCallback?.invoke(isAvailable())
        }
    }

    companion object {
        /**
         * Writes only the SSID into a copy of the given configuration and leaves restartPending to
         * the caller.
         */
        fun applySsid(
            configuration: SoftApConfiguration,
            ssid: String,
            hotspotController: TetherController
        ) {
            val config = SoftApConfiguration.Builder(configuration)
            config.setSsid(ssid)
            hotspotController.wifiManager.setSoftApConfiguration(config.build())
        }
    }
}
