package app.display2

import android.net.wifi.SoftApConfiguration

/**
 * Deferred SSID write of HotspotController.setSsid: invoke() writes ssid into a copy of config.
 * kind 1 is the only one built (HotspotController's copyWithSsid).
 */
class SoftApConfigTask(
    val config: SoftApConfiguration,
    val ssid: String,
    val controller: HotspotController,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        HotspotController.copyWithSsid(config, ssid, controller)
    }
}
