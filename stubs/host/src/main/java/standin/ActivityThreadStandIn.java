// Stand-in for the system's package manager service as ActivityThread.getPackageManager() gives it
// (Robolectric's answers a few calls only): deleting a package removes it (see Apps) and then tells
// the delete observer, from the service's own turn on the main looper; every other call goes to
// Robolectric's.
package standin;

import android.app.ActivityThread;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ActivityThreadStandIn extends ShadowActivityThread {
    @Implementation
    public static @ClassName("android.content.pm.IPackageManager") Object getPackageManager() {
        Object robolectrics = ShadowActivityThread.getPackageManager();
        Class<?> service = robolectrics.getClass().getInterfaces()[0];
        return Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("deletePackageVersioned")) {
                String packageName = ((VersionedPackage) args[0]).getPackageName();
                IPackageDeleteObserver2 observer = (IPackageDeleteObserver2) args[1];
                new Handler(Looper.getMainLooper()).post(() -> {
                    boolean removed = Apps.uninstall(packageName);
                    try {
                        observer.onPackageDeleted(packageName, removed
                                ? PackageManager.DELETE_SUCCEEDED : PackageManager.DELETE_FAILED_INTERNAL_ERROR, null);
                    } catch (android.os.RemoteException e) {
                        throw new RuntimeException(e);
                    }
                });
                return null;
            }
            try {
                return method.invoke(robolectrics, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
