// Stand-in for the tethering part of Android 10's connectivity service, which Robolectric's
// ConnectivityManager leaves out: starting and stopping Wi-Fi tethering turns the access point on
// and off and tells the caller's callback on its handler. Robolectric's own shadow keeps the rest.
package standin;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ConnectivityManagerStandIn extends ShadowConnectivityManager {
    /** Whether the device can tether at all (per ConnectivityManager, so per test). */
    boolean tetheringSupported = true;

    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected boolean isTetheringSupported() {
        return tetheringSupported;
    }

    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected void startTethering(int type, boolean showProvisioningUi,
            ConnectivityManager.OnStartTetheringCallback callback, Handler handler) {
        if (type != ConnectivityManager.TETHERING_WIFI || !tetheringSupported) {
            handler.post(callback::onTetheringFailed);
            return;
        }
        WifiManagerStandIn.setApEnabled(true);
        handler.post(callback::onTetheringStarted);
    }

    @Implementation(maxSdk = Build.VERSION_CODES.Q)
    protected void stopTethering(int type) {
        if (type != ConnectivityManager.TETHERING_WIFI) return;
        WifiManagerStandIn.setApEnabled(false);
    }

    /** The stand-in of the application's ConnectivityManager. */
    static ConnectivityManagerStandIn get() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    }
}
