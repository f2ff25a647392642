/*
 * Tests ConnectivityPlugin's status maps of type, level and subtype. The maps are checked both as
 * streamed on the Network channel by a running MainActivity and as read straight from
 * collectNetworkStatus. Network.wifi and Network.cellular change the device's Wi-Fi and cellular
 * state. In the expected maps, type is 1 for Wi-Fi, 2 for cellular and 0 for no network or another
 * transport. Level is the signal step, and subtype is the Wi-Fi band or the cellular generation.
 */
package app.icon

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.car_launcher.Dart
import com.example.car_launcher.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.Network
import standin.Permissions

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class NetworkStatusTest {
    private fun status(type: Int, level: Int, subtype: Int) = mapOf("type" to type, "level" to level, "subtype" to subtype)

    private fun plugin() = ConnectivityPlugin(RuntimeEnvironment.getApplication() as Context)

    @Test
    fun streamsTheStatusOnEachChangeWhileStarted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(controller.get())
        val events = dart.listen("com.example.car_launcher/Network")
        // Returns only the events the change caused, after dart.idle has let them arrive.
        fun after(change: () -> Unit): List<Any?> {
            val before = events.size
            change()
            dart.idle()
            return events.drop(before)
        }
        // Wi-Fi becomes the default network, then its RSSI is broadcast.
        assertEquals(List(2) { status(1, 3, 6) }, after { Network.wifi(mapOf("rssi" to -50, "frequency" to 5180)) })
        // -85 dBm drops the level to 1, while 5180 MHz keeps subtype 6.
        assertEquals(listOf(status(1, 1, 6)), after { Network.wifi(mapOf("rssi" to -85, "frequency" to 5180)) })
        // The cell's display info.
        assertEquals(listOf(status(1, 1, 6)), after { Network.cellular(mapOf("networkType" to 13)) })
        // Wi-Fi disabling, disabled, then mobile data as the default network; then none is left.
        assertEquals(List(3) { status(2, 0, 0) }, after { Network.wifi(mapOf("enabled" to false)) })
        // With mobile data off as well, all three fields fall to 0.
        assertEquals(listOf(status(0, 0, 0)), after { Network.cellular(mapOf("data" to false)) })

        // Once paused and stopped, no further change is streamed.
        controller.pause().stop()
        assertEquals(emptyList<Any?>(), after {
            Network.wifi(mapOf("rssi" to -50, "frequency" to 5180))
            Network.cellular(mapOf("networkType" to 20))
        })
    }

    @Test
    fun typeIsTheDefaultNetworksTransportAndLevelItsSignal() {
        val plugin = plugin()
        Network.cellular(mapOf("rsrp" to -100))
        // Cellular at -100 rsrp gives type 2 and level 2, and subtype 0 because READ_PHONE_STATE
        // is not granted.
        assertEquals(status(2, 2, 0), plugin.collectNetworkStatus())
        Network.wifi(mapOf("rssi" to -70, "frequency" to 5180))
        // Wi-Fi at -70 dBm becomes the default network: type 1, level 2, and subtype 6 for 5180
        // MHz.
        assertEquals(status(1, 2, 6), plugin.collectNetworkStatus())
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val ethernet = ShadowNetworkCapabilities.newInstance()
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // An ethernet default network counts as type 0, with no level or subtype.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ethernet)
        assertEquals(status(0, 0, 0), plugin.collectNetworkStatus())
        Network.wifi(mapOf("enabled" to false))
        Network.cellular(mapOf("data" to false))
        // With neither Wi-Fi nor data left, the status is all zeros.
        assertEquals(status(0, 0, 0), plugin.collectNetworkStatus())
    }

    @Test
    fun cellularSubtypeIsTheGenerationOnlyWithPhoneStatePermission() {
        val plugin = plugin()
        Network.cellular(mapOf("networkType" to 13))
        // Without READ_PHONE_STATE the subtype stays 0, even on network type 13.
        assertEquals(0, plugin.collectNetworkStatus()["subtype"])
        Permissions.grant(mapOf("permission" to "android.permission.READ_PHONE_STATE"))
        // NETWORK_TYPE_ NR, EDGE, UMTS, LTE, UNKNOWN
        for ((networkType, subtype) in listOf(20 to 4, 2 to 1, 3 to 2, 13 to 3, 0 to 0)) {
            Network.cellular(mapOf("networkType" to networkType))
            assertEquals("network type $networkType", subtype, plugin.collectNetworkStatus()["subtype"])
        }
    }

    @Test
    fun wifiSubtypeIsTheFrequencyBand() {
        val plugin = plugin()
        // Each band excludes its lower edge and includes the upper: 2401 to 2499 gives 5 and 4901
        // to 5899 gives 6, while 2400, 2500, 4900 and 5900 all give 0.
        val bands = listOf(2400 to 0, 2401 to 5, 2499 to 5, 2500 to 0, 4900 to 0, 4901 to 6, 5899 to 6, 5900 to 0)
        for ((frequency, subtype) in bands) {
            Network.wifi(mapOf("rssi" to -60, "frequency" to frequency))
            assertEquals("$frequency MHz", subtype, plugin.collectNetworkStatus()["subtype"])
        }
    }
}
