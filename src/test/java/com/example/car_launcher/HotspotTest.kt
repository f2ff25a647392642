/*
 * Runs the hotspot methods of the main channel against a fully set-up MainActivity on API 29, 30,
 * 31 and 33. It checks the results in two places: the activity's WifiManager access-point state,
 * and the channel in the access-point configuration that Hotspot.apConfig returns. Every call goes
 * through Dart, which idles the main looper afterwards, so an assert placed right after a call
 * sees the handler's effects. The event test attaches its listeners before a stop and start of the
 * activity, so the values pushed on restart land in its lists.
 */
package com.example.car_launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Hotspot

/** The hotspot jobs through MainActivity, at each level's own controller. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [29, 30, 31, 33])
class HotspotTest {
    /**
     * setup() runs the lifecycle through resume, so the main channel is wired before the first
     * call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = Dart(controller.get())
    /**
     * Most hotspot setters answer success with no value, so this single reply is compared against
     * each of them.
     */
    private val ok = Dart.Reply("success", null)

    /**
     * Read from the activity's own WifiManager, so it shows what the handler changed rather than
     * what it replied.
     */
    private fun apState() = controller.get().getSystemService(WifiManager::class.java).wifiApState
    /**
     * The tests read 1 as the 2.4 GHz band and 36 as the 5 GHz band.
     */
    private fun channel() = (Hotspot.apConfig(emptyMap()) as Map<*, *>)["channel"]

    @Test
    fun setHotspotEnabledAppliesMaxCompatibilityOnlyWhenEnabling() {
        // 5 GHz is made available first so the band choice matters: channel 1 after enabling shows
        // that max compatibility moved the access point to 2.4 GHz.
        Hotspot.setFiveGHz(mapOf("supported" to true, "countryCode" to "DE"))
        assertEquals(ok, dart.call("setHotspotEnabled", mapOf("enabled" to true, "maxCompatibility" to true)))
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, apState())
        assertEquals(1, channel())
        // Disabling with maxCompatibility false must leave the band alone, so the channel stays 1
        // instead of moving to 36.
        assertEquals(ok, dart.call("setHotspotEnabled", mapOf("enabled" to false, "maxCompatibility" to false)))
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, apState())
        assertEquals(1, channel())
    }

    @Test
    fun getHotspotEnabledFollowsTheAccessPoint() {
        // A freshly set-up activity has no hotspot running.
        assertEquals(Dart.Reply("success", false), dart.call("getHotspotEnabled"))
        dart.call("setHotspotEnabled", mapOf("enabled" to true))
        assertEquals(Dart.Reply("success", true), dart.call("getHotspotEnabled"))
        // Without 5 GHz the access point is on 2.4 GHz, channel 1.
        assertEquals(1, channel())
    }

    @Test
    fun hotspotAvailableNeedsASim() {
        // Before setSim is called the answer is true, and marking the SIM absent turns it false.
        assertEquals(Dart.Reply("success", true), dart.call("hotspotAvailable"))
        Hotspot.setSim(mapOf("present" to false))
        assertEquals(Dart.Reply("success", false), dart.call("hotspotAvailable"))
    }

    @Test
    fun setHotspotMaxCompatibilityPicksTheBandAndLeavesAStoppedHotspotOff() {
        // This setter only picks the band: true gives channel 1, false gives 36 once 5 GHz is
        // supported, and the access point stays disabled throughout.
        Hotspot.setFiveGHz(mapOf("supported" to true, "countryCode" to "DE"))
        assertEquals(ok, dart.call("setHotspotMaxCompatibility", mapOf("maxCompatibility" to true)))
        assertEquals(1, channel())
        dart.call("setHotspotMaxCompatibility", mapOf("maxCompatibility" to false))
        assertEquals(36, channel())
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, apState())
    }

    @Test
    fun getHotspotCredentialsGivesTheDefaultSsidWhenNoneIsSet() {
        assertEquals(Dart.Reply("success", mapOf("ssid" to "CarCarAP", "password" to "")), dart.call("getHotspotCredentials"))
    }

    @Test
    fun updateHotspotCredentialsNeedsBothKeysAndRestartsARunningHotspotOnce() {
        // The hotspot is already running, which is what makes the credential update restart it.
        dart.call("setHotspotEnabled", mapOf("enabled" to true))
        val states = ArrayList<Int>()
        // The receiver is registered after enabling, so the list holds only broadcasts caused by
        // the update.
        controller.get().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                states.add(intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0))
            }
        }, IntentFilter(WifiManager.WIFI_AP_STATE_CHANGED_ACTION))
        val creds = mapOf("ssid" to "Dashboard", "password" to "drive-safe-42")
        assertEquals(ok, dart.call("updateHotspotCredentials", mapOf("credentials" to creds)))
        // 10 to 13 are WifiManager's disabling, disabled, enabling and enabled access-point
        // states: exactly one stop followed by one start.
        assertEquals(listOf(10, 11, 12, 13), states)
        assertEquals(Dart.Reply("success", creds), dart.call("getHotspotCredentials"))
        // With only an ssid given the whole update fails, and the next read still shows the old
        // password.
        val reply = dart.call("updateHotspotCredentials", mapOf("credentials" to mapOf("ssid" to "Other")))
        // The error code is itself "error", so the recorded kind reads "error error".
        assertEquals("error error", reply?.kind)
        assertEquals("drive-safe-42", (dart.call("getHotspotCredentials")?.value as Map<*, *>)["password"])
    }

    @Test
    fun eventsTellOnOffAndAvailability() {
        // Both listeners are attached before the restart; listening alone sends nothing, since
        // each list later holds exactly one value.
        val enabled = dart.listen("com.example.car_launcher/HotspotEnabled")
        val available = dart.listen("com.example.car_launcher/HotspotAvailable")
        // Stopping and starting again pushes the current values to both streams.
        controller.pause().stop().start()
        dart.idle()
        assertEquals(listOf<Any?>(false), enabled)
        assertEquals(listOf<Any?>(true), available)
        dart.call("setHotspotEnabled", mapOf("enabled" to true))
        assertEquals(true, enabled.last())
        // The SIM change reaches the availability stream without any call from Dart; idling
        // delivers it.
        Hotspot.setSim(mapOf("present" to false))
        dart.idle()
        assertEquals(false, available.last())
        dart.call("setHotspotEnabled", mapOf("enabled" to false))
        assertEquals(false, enabled.last())
    }
}
