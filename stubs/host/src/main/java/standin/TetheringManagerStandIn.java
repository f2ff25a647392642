// Stand-in for the system's tethering service of Android 11 and up (Robolectric's TetheringManager
// hangs binding to it): starting and stopping Wi-Fi tethering turns the access point on and off.
package standin;

import android.content.Context;
import android.net.TetheringManager;
import android.os.IBinder;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = TetheringManager.class, minSdk = 30, isInAndroidSdk = false)
public class TetheringManagerStandIn {
    /** Whether the device can tether at all (per TetheringManager, so per test). */
    boolean supported = true;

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
        WifiManagerStandIn.setApEnabled(true);
        executor.execute(callback::onTetheringStarted);
    }

    @Implementation
    protected void stopTethering(int type) {
        if (type != TetheringManager.TETHERING_WIFI) return;
        WifiManagerStandIn.setApEnabled(false);
    }

    /** The stand-in of the application's TetheringManager. */
    static TetheringManagerStandIn get() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(TetheringManager.class));
    }
}
