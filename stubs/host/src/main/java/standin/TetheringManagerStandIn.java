// Stand-in for the system's tethering service (Robolectric's TetheringManager hangs binding to it):
// starting and stopping Wi-Fi tethering turns the access point on and off.
package standin;

import android.content.Context;
import android.net.TetheringManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = TetheringManager.class, minSdk = 30, isInAndroidSdk = false)
public class TetheringManagerStandIn {
    /** Whether the device can tether at all. */
    public static boolean supported = true;

    @Implementation
    protected void __constructor__(Context context, Supplier<IBinder> connectorSupplier) {}

    @Implementation
    protected boolean isTetheringSupported() {
        return supported;
    }

    @Implementation
    protected void startTethering(int type, Executor executor, TetheringManager.StartTetheringCallback callback) {
        if (type != TetheringManager.TETHERING_WIFI || !supported) {
            executor.execute(() -> callback.onTetheringFailed(TetheringManager.TETHER_ERROR_UNSUPPORTED));
            return;
        }
        WifiManagerStandIn.changeApState(WifiManager.WIFI_AP_STATE_ENABLING);
        WifiManagerStandIn.changeApState(WifiManager.WIFI_AP_STATE_ENABLED);
        executor.execute(callback::onTetheringStarted);
    }

    @Implementation
    protected void stopTethering(int type) {
        if (type != TetheringManager.TETHERING_WIFI) return;
        WifiManagerStandIn.changeApState(WifiManager.WIFI_AP_STATE_DISABLING);
        WifiManagerStandIn.changeApState(WifiManager.WIFI_AP_STATE_DISABLED);
    }

    @Resetter
    public static void reset() {
        supported = true;
    }
}
