// Stand-in for the device's Wi-Fi access point, which Robolectric's WifiManager lacks: it keeps
// the soft-AP state and broadcasts each change as the system does. Signal levels are the
// framework's own (Robolectric answers a fixed share of the levels whatever the RSSI).
package standin;

import android.content.Intent;
import android.net.wifi.WifiManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(WifiManager.class)
public class WifiManagerStandIn extends ShadowWifiManager {
    private static int apState = WifiManager.WIFI_AP_STATE_DISABLED;

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return reflector(Framework.class).calculateSignalLevel(rssi, numLevels);
    }

    /** The framework's WifiManager, past the shadows. */
    @ForType(WifiManager.class)
    interface Framework {
        @Static
        @Direct
        int calculateSignalLevel(int rssi, int numLevels);
    }

    /** Moves the access point to state and broadcasts it, with the tethering change it makes. */
    public static void changeApState(int state) {
        apState = state;
        Intent ap = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        ap.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(ap);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
    }

    @Resetter
    public static void reset() {
        apState = WifiManager.WIFI_AP_STATE_DISABLED;
    }
}
