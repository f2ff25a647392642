// Stand-in for the system's choice of the default network, which Robolectric's ConnectivityManager
// leaves to the test: Wi-Fi is the default while it is connected, else mobile data while it is
// connected, else there is none. A new default reaches the callbacks through Robolectric's own
// setDefaultNetworkActive (onAvailable, or onLost when none is left); a default-network callback
// also hears onAvailable for the current default when it registers, as the system sends it.
package standin;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(ConnectivityManager.class)
public class ConnectivityManagerStandIn extends ShadowConnectivityManager {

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
