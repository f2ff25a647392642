// Stand-in for the device's radios as the network-status stream sees them: Wi-Fi and mobile data
// come and go, the Wi-Fi signal and the cell's technology change, and each change reaches the app
// the way the system sends it (Wi-Fi state and RSSI broadcasts, the telephony display info, the
// default-network callbacks of ConnectivityManagerStandIn). The state lives in Robolectric's
// shadows of WifiManager, TelephonyManager and ConnectivityManager.
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import java.util.Collections;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

public final class Network {
    private Network() {}

    /**
     * Wi-Fi. "enabled" (default true) turns the radio on or off, broadcasting each state it passes
     * through; with "rssi" (dBm) and "frequency" (MHz) it is connected to an access point heard at
     * that strength on that channel, and a new RSSI is broadcast.
     */
    public static Object wifi(Map<String, Object> args) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        ShadowWifiManager shadow = Shadow.extract(wifi);
        boolean enabled = !Boolean.FALSE.equals(args.get("enabled"));
        if (enabled != wifi.isWifiEnabled()) {
            if (enabled) {
                changeState(shadow, WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLING);
                changeState(shadow, WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_ENABLED);
            } else {
                changeState(shadow, WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLING);
                changeState(shadow, WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED);
            }
        }
        boolean connected = enabled && args.containsKey("rssi");
        int rssiBefore = wifi.getConnectionInfo().getRssi();
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            ShadowWifiInfo shadowInfo = Shadow.extract(info);
            shadowInfo.setRssi(number(args.get("rssi")));
            shadowInfo.setFrequency(number(args.get("frequency")));
        }
        shadow.setConnectionInfo(info);
        connectivity(app).connect(ConnectivityManager.TYPE_WIFI, connected);
        if (connected && info.getRssi() != rssiBefore) {
            app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_RSSI, info.getRssi()));
        }
        return null;
    }

    /**
     * The cell and mobile data. "networkType" (a TelephonyManager.NETWORK_TYPE_ value) is the
     * radio technology, shown to display-info listeners; "rsrp" (dBm) the strength of the LTE
     * cell heard; "data" (default true) whether mobile data is connected.
     */
    public static Object cellular(Map<String, Object> args) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = Shadow.extract(app.getSystemService(TelephonyManager.class));
        if (args.containsKey("rsrp")) {
            CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(number(args.get("rsrp"))).build();
            telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(lte)).build());
        }
        if (args.containsKey("networkType")) {
            int networkType = number(args.get("networkType"));
            telephony.setDataNetworkType(networkType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE: shown as the technology itself.
                telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(networkType, 0));
            }
        }
        connectivity(app).connect(ConnectivityManager.TYPE_MOBILE, !Boolean.FALSE.equals(args.get("data")));
        return null;
    }

    private static void changeState(ShadowWifiManager shadow, int previous, int state) {
        shadow.setWifiState(state);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, state)
            .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
    }

    private static ConnectivityManagerStandIn connectivity(Context app) {
        return Shadow.extract(app.getSystemService(ConnectivityManager.class));
    }

    private static int number(Object value) {
        return ((Number) value).intValue();
    }
}
