/*
 * Runs the same hotspot checks on SDK 29, 30, 31 and 33. On each level the test picks the
 * controller class for that level from Build.VERSION.SDK_INT and uses it through the
 * HotspotController type. Hotspot.apConfig, setTethering and setSim read or set the device side,
 * and the main looper is idled so an enable request can finish.
 */
package app.view

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Hotspot

/** The rules under the hotspot jobs, in each level's controller. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [29, 30, 31, 33])
class HotspotControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Any level above 31 uses the app.display2 controller.
     */
    private val hotspot: HotspotController = when (Build.VERSION.SDK_INT) {
        29 -> app.device.TetheringController(context)
        30 -> app.tethering.TetherController(context)
        31 -> app.display.TetheringController(context)
        else -> app.display2.HotspotController(context)
    }
    private val wifi = context.getSystemService(WifiManager::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun ap() = Hotspot.apConfig(emptyMap()) as Map<*, *>

    @Test
    fun aBlankPasswordMakesTheNetworkOpenAnyOtherWpa2() {
        // A non-empty password gives wpa2 and an empty one gives open; either way, currentPassword
        // returns what was set.
        hotspot.setPassword("drive-safe-42")
        assertEquals(listOf("wpa2", "drive-safe-42"), listOf(ap()["security"], hotspot.currentPassword()))
        hotspot.setPassword("")
        assertEquals(listOf("open", ""), listOf(ap()["security"], hotspot.currentPassword()))
    }

    @Test
    fun availableNeedsASimAndTethering() {
        // Tethering support and a SIM are both present at first.
        assertEquals(true, hotspot.isAvailable())
        Hotspot.setTethering(mapOf("supported" to false))
        assertEquals(false, hotspot.isAvailable())
        Hotspot.setTethering(mapOf("supported" to true))
        Hotspot.setSim(mapOf("present" to false))
        assertEquals(false, hotspot.isAvailable())
        // Enabling while unavailable leaves the hotspot state disabled once the looper has run.
        hotspot.enable()
        idle()
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.wifiApState)
    }
}
