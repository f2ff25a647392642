// Stand-in for the device's Wi-Fi access point, which Robolectric's WifiManager lacks: it keeps
// the soft-AP state and broadcasts each change as the system does, holds the access point's
// configuration that a device always has (an open network whose SSID is unset until one is set),
// and the country code of the radio. Robolectric's own shadow keeps the 5 GHz support. Signal
// levels are the framework's own (Robolectric answers a fixed share of the levels whatever the RSSI).
// Set-up: refuse (the Wi-Fi service refuses Wi-Fi changes).
package standin;

import android.content.Intent;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(WifiManager.class)
public class WifiManagerStandIn extends ShadowWifiManager {
    // Per WifiManager (one per test), so no static state outlives a test.
    private int apState = WifiManager.WIFI_AP_STATE_DISABLED;
    /** Where the access point is going: its final state once the requested changes are done. */
    private int apTarget = WifiManager.WIFI_AP_STATE_DISABLED;
    /** The radio's regulatory country, null while unknown. */
    String countryCode;

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    /** Q: the access point's configuration. */
    @Implementation
    protected WifiConfiguration getWifiApConfiguration() {
        if (super.getWifiApConfiguration() == null) {
            WifiConfiguration config = new WifiConfiguration();
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            setWifiApConfiguration(config);
        }
        return super.getWifiApConfiguration();
    }

    /** R and up: the access point's configuration. */
    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected @ClassName("android.net.wifi.SoftApConfiguration") Object getSoftApConfiguration() {
        if (super.getSoftApConfiguration() == null) {
            setSoftApConfiguration(new SoftApConfiguration.Builder().build());
        }
        return super.getSoftApConfiguration();
    }

    /** Q: dual band is the 5 GHz support. */
    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected boolean isDualBandSupported() {
        return is5GHzBandSupported();
    }

    @Implementation
    protected String getCountryCode() {
        return countryCode;
    }

    /** The stand-in of the application's WifiManager, the one every context of a test shares. */
    static WifiManagerStandIn get() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
    }

    /**
     * Tethering brings the access point up or down. Like the device's Wi-Fi service it takes its
     * time: the passing state and then the final one each come in a later turn of the main looper,
     * and a request for where the access point already is or is going does nothing.
     */
    static void setApEnabled(boolean enabled) {
        WifiManagerStandIn ap = get();
        int done = enabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
        if (ap.apTarget == done) return;
        ap.apTarget = done;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> ap.changeApState(enabled ? WifiManager.WIFI_AP_STATE_ENABLING : WifiManager.WIFI_AP_STATE_DISABLING));
        main.post(() -> {
            ap.changeApState(done);
            // The access point's interface is tethered or released once it is up or down.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        });
    }

    /** Moves the access point to state and broadcasts it. */
    private void changeApState(int state) {
        Intent ap = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        ap.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state);
        ap.putExtra("previous_wifi_state", apState);
        apState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(ap);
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
