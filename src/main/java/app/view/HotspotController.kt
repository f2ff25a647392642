package app.view

import app.icon.HotspotCallback

/** The level's Wi-Fi hotspot, as MainActivity drives it. */
interface HotspotController {
    fun enable()
    fun disable()
    fun isEnabled(): Boolean
    fun isAvailable(): Boolean
    fun currentSsid(): String
    fun currentPassword(): String
    fun setSsid(ssid: String)
    fun setPassword(password: String)
    fun setMaxCompatibility(enabled: Boolean)
    fun start()
    fun stop()

    /** Told whether the hotspot is available (SIM present and tethering supported). */
    fun setStateListener(listener: HotspotCallback?)

    /** Told whether the hotspot is on. */
    fun setConfigListener(listener: HotspotCallback?)
}
