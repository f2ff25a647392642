// Set-up of the device facts the hotspot reads, for the start and the tests (the part a person
// plays on a head unit): a SIM put in or taken out, 5 GHz support and the radio's country, whether
// the device can tether; and a look at the access point's configuration as the device holds it.
package standin;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

public final class Hotspot {
    private Hotspot() {}

    /**
     * {"present": bool}: puts the SIM in (ready, in service) or takes it out (absent, out of
     * service); the telephony listeners and callbacks hear of the new service state.
     */
    public static Object setSim(Map<String, Object> args) {
        boolean present = (Boolean) args.get("present");
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = Shadow.extract(telephony);
        shadow.setSimState(present ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        ServiceState service = new ServiceState();
        service.setState(present ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE);
        shadow.setServiceState(service);
        return null;
    }

    /** {"supported": bool, "countryCode": "DE"}: whether the radio does 5 GHz, and its country (null: unknown). */
    public static Object setFiveGHz(Map<String, Object> args) {
        WifiManagerStandIn wifi = WifiManagerStandIn.get();
        wifi.setIs5GHzBandSupported((Boolean) args.get("supported"));
        wifi.countryCode = (String) args.get("countryCode");
        return null;
    }

    /** {"supported": bool}: whether the device can tether (Android 10's connectivity service, else the tethering service). */
    public static Object setTethering(Map<String, Object> args) {
        boolean supported = (Boolean) args.get("supported");
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            ConnectivityManagerStandIn.get().tetheringSupported = supported;
        } else {
            TetheringManagerStandIn.get().supported = supported;
        }
        return null;
    }

    /** The access point's configuration as the device holds it: ssid, password, security, band, channel. */
    public static Object apConfig(Map<String, Object> args) {
        Map<String, Object> out = new LinkedHashMap<>();
        WifiManagerStandIn wifi = WifiManagerStandIn.get();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            WifiConfiguration config = wifi.getWifiApConfiguration();
            out.put("ssid", config.SSID);
            out.put("password", config.preSharedKey);
            out.put("security", config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK) ? "wpa2" : "open");
            out.put("band", config.apBand == WifiConfiguration.AP_BAND_5GHZ ? "5GHz" : "2.4GHz");
            out.put("channel", config.apChannel);
        } else {
            SoftApConfiguration config = (SoftApConfiguration) wifi.getSoftApConfiguration();
            out.put("ssid", config.getSsid());
            out.put("password", config.getPassphrase());
            out.put("security", config.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_WPA2_PSK ? "wpa2"
                    : config.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_OPEN ? "open" : "other");
            out.put("band", config.getBand() == SoftApConfiguration.BAND_5GHZ ? "5GHz"
                    : config.getBand() == SoftApConfiguration.BAND_2GHZ ? "2.4GHz" : "any");
            out.put("channel", config.getChannel());
            out.put("autoShutdown", config.isAutoShutdownEnabled());
        }
        return out;
    }
}
