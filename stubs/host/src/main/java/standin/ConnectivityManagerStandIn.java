// Stand-in for two parts of the connectivity service that Robolectric's ConnectivityManager leaves
// out. The system's choice of the default network: Wi-Fi while it is connected, else mobile data
// while it is connected, else none; a new default reaches the callbacks through Robolectric's own
// setDefaultNetworkActive (onAvailable, or onLost when none is left), and a default-network callback
// also hears onAvailable for the current default when it registers, as the system sends it. And
// Android 10's tethering: starting and stopping Wi-Fi tethering turns the access point on and off
// and tells the caller's callback on its handler. Robolectric's own shadow keeps the rest.
package standin;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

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


    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        Network network = getActiveNetwork();
        if (network != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.onAvailable(network));
        }
    }

    /**
     * Connects or disconnects the network of type (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE)
     * and chooses the default network again.
     */
    public void connect(int type, boolean connected) {
        setNetworkInfo(type, ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            type, 0, true, connected));
        NetworkInfo chosen = null;
        for (int candidate : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = getNetworkInfo(candidate);
            if (chosen == null && info != null && info.isConnected()) chosen = info;
        }
        NetworkInfo current = getActiveNetwork() != null ? getActiveNetworkInfo() : null;
        if (chosen == null) {
            if (current != null) setDefaultNetworkActive(false);
        } else if (current == null || current.getType() != chosen.getType()) {
            setActiveNetworkInfo(chosen);
            setDefaultNetworkActive(true);
        }
    }
}
