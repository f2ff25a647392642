/*
 * Checks that applyChannelConfig moves to 5 GHz only with a country code: with 5 GHz supported but
 * no country code the access point stays on channel 1, and once a country code is set it moves to
 * channel 36.
 */
package app.device

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Hotspot

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [29])
class TetheringControllerTest {
    @Test
    fun fiveGhzAlsoNeedsAKnownCountry() {
        val hotspot = TetheringController(RuntimeEnvironment.getApplication())
        Hotspot.setFiveGHz(mapOf("supported" to true, "countryCode" to null))
        hotspot.applyChannelConfig()
        assertEquals(1, (Hotspot.apConfig(emptyMap()) as Map<*, *>)["channel"])
        Hotspot.setFiveGHz(mapOf("supported" to true, "countryCode" to "DE"))
        hotspot.applyChannelConfig()
        assertEquals(36, (Hotspot.apConfig(emptyMap()) as Map<*, *>)["channel"])
    }
}
