// Stand-in for the device's Wi-Fi access point, which Robolectric's WifiManager lacks: it keeps
// the soft-AP state and broadcasts each change as the system does. Set-up: refuse (the Wi-Fi
// service refuses Wi-Fi changes).
package standin;

import android.content.Intent;
import android.net.wifi.WifiManager;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class WifiManagerStandIn extends ShadowWifiManager {
    private static int apState = WifiManager.WIFI_AP_STATE_DISABLED;

    @Implementation
    protected int getWifiApState() {
        return apState;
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

    /**
     * Set-up: with "refuse" true the Wi-Fi service refuses to turn Wi-Fi on or off (setWifiEnabled
     * answers false and nothing changes), as it does for a caller it does not let change Wi-Fi.
     */
    public static Object refuse(Map<String, Object> args) {
        ShadowWifiManager wifi = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        wifi.setWifiModifiable(!Boolean.TRUE.equals(args.get("refuse")));
        return null;
    }
}
