// Stand-in for the window manager service (IWindowManager, ServiceManager's "window"), whose
// Robolectric proxy keeps nothing: an input event injected after the transactions are applied (Q
// to S) goes to the input dispatch (InputManager), a display-rotation controller (R to T) is kept
// and asked before each display rotation, and a mirror of an existing display (R and up) is made
// into the caller's SurfaceControl. What it does not keep goes to Robolectric's own service.
// Set-up: rotate (a display turns).
package standin;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.IDisplayWindowRotationCallback;
import android.view.IDisplayWindowRotationController;
import android.view.IWindowManager;
import android.view.InputEvent;
import android.view.SurfaceControl;
import android.view.SurfaceSession;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class WindowManagerStandIn extends ShadowServiceManager {
    private static final String DESCRIPTOR = "android.view.IWindowManager";
    /** The display-rotation controller, an IDisplayWindowRotationController (R to T). */
    private static Object rotationController;
    /** Each display's rotation, 0 until it turns. */
    private static final Map<Integer, Integer> rotations = new HashMap<>();

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = ShadowServiceManager.getService(name);
        if (!"window".equals(name) || service == null) return service;
        Object rest = service.queryLocalInterface(DESCRIPTOR);
        Binder binder = new Binder();
        binder.attachInterface((IWindowManager) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
                new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> serve(proxy, method, args, rest)), DESCRIPTOR);
        return binder;
    }

    private static Object serve(Object proxy, Method method, Object[] args, Object rest) throws Throwable {
        switch (method.getName()) {
            case "injectInputAfterTransactionsApplied":
                return InputManager.getInstance().injectInputEvent((InputEvent) args[0], (Integer) args[1]);
            case "setDisplayWindowRotationController":
                synchronized (WindowManagerStandIn.class) {
                    rotationController = args[0];
                }
                return null;
            case "mirrorDisplay": {
                if (DisplayManagerGlobal.getInstance().getDisplayInfo((Integer) args[0]) == null) return false;
                SurfaceControl mirror = new SurfaceControl.Builder(new SurfaceSession())
                        .setName("Mirror of display " + args[0]).setContainerLayer().build();
                ((SurfaceControl) args[1]).copyFrom(mirror, "WindowManagerStandIn.mirrorDisplay");
                return true;
            }
            default:
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: return "WindowManagerStandIn.IWindowManager";
                    }
                }
                try {
                    return method.invoke(rest, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
        }
    }

    /** The display-rotation controller the window manager was given, or null. */
    public static synchronized Object rotationController() {
        return rotationController;
    }

    /**
     * Set-up method: display "displayId" turns to "rotation" (0 to 3). A display-rotation controller
     * is asked first and the display turns as it answers; without one it turns at once. Returns
     * the display's rotation afterwards.
     */
    public static synchronized Object rotate(Map<String, Object> args) throws Exception {
        int displayId = ((Number) args.get("displayId")).intValue();
        int rotation = ((Number) args.get("rotation")).intValue();
        if (rotationController == null) {
            rotations.put(displayId, rotation);
        } else {
            Rotation.ask(rotationController, displayId, rotations.getOrDefault(displayId, 0), rotation);
        }
        return rotations.getOrDefault(displayId, 0);
    }

    /** The controller's part of a rotation; its types exist from R only. */
    private static final class Rotation {
        static void ask(Object controller, int displayId, int from, int to) throws Exception {
            IDisplayWindowRotationCallback callback = (IDisplayWindowRotationCallback) Proxy.newProxyInstance(
                    IDisplayWindowRotationCallback.class.getClassLoader(), new Class<?>[] {IDisplayWindowRotationCallback.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("continueRotateDisplay")) {
                            synchronized (WindowManagerStandIn.class) {
                                rotations.put(displayId, (Integer) args[0]);
                            }
                        }
                        return null;
                    });
            ((IDisplayWindowRotationController) controller).onRotateDisplay(displayId, from, to, callback);
        }
    }

    @Resetter
    public static synchronized void reset() {
        rotationController = null;
        rotations.clear();
    }
}
