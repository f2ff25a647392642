// Compile-only stand-in for the framework class android.net.wifi.WifiManager: isDualBandSupported exists only in API 29; SoftApConfiguration members from API 30.
package android.net.wifi;

public class WifiManager {
    public static final String WIFI_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final String RSSI_CHANGED_ACTION = "android.net.wifi.RSSI_CHANGED";
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    public static final String EXTRA_WIFI_STATE = "wifi_state";
    public static final String EXTRA_PREVIOUS_WIFI_STATE = "previous_wifi_state";
    public static final String EXTRA_NEW_RSSI = "newRssi";
    public static final int WIFI_STATE_DISABLING = 0;
    public static final int WIFI_STATE_DISABLED = 1;
    public static final int WIFI_STATE_ENABLING = 2;
    public static final int WIFI_STATE_ENABLED = 3;
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    WifiManager() { throw new RuntimeException("Stub!"); }

    /**
     * The framework computes a level from 0 to numLevels - 1 for rssi here; this stub throws.
     */
    public static int calculateSignalLevel(int rssi, int numLevels) { throw new RuntimeException("Stub!"); }
    /**
     * In the framework this is true when the Wi-Fi state is WIFI_STATE_ENABLED; here it throws.
     */
    public boolean isWifiEnabled() { throw new RuntimeException("Stub!"); }
    public boolean setWifiEnabled(boolean enabled) { throw new RuntimeException("Stub!"); }
    public WifiInfo getConnectionInfo() { throw new RuntimeException("Stub!"); }
    public String getCountryCode() { throw new RuntimeException("Stub!"); }
    /** API 29 only. */
    public boolean isDualBandSupported() { throw new RuntimeException("Stub!"); }
    public boolean is5GHzBandSupported() { throw new RuntimeException("Stub!"); }
    public int getWifiApState() { throw new RuntimeException("Stub!"); }
    public WifiConfiguration getWifiApConfiguration() { throw new RuntimeException("Stub!"); }
    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) { throw new RuntimeException("Stub!"); }
    /** API 30 and up. */
    public SoftApConfiguration getSoftApConfiguration() { throw new RuntimeException("Stub!"); }
    /** API 30 and up. */
    public boolean setSoftApConfiguration(SoftApConfiguration softApConfig) { throw new RuntimeException("Stub!"); }
}
