// Compile-only stand-in for the hidden framework interface android.view.IWindowManager, with the members API 29-33 each have (see each one's levels).
package android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowManager extends IInterface {
    /** API 29-31/32 only. */
    void dontOverrideDisplayInfo(int displayId) throws RemoteException;
    /** API 29-30 only. */
    boolean injectInputAfterTransactionsApplied(InputEvent ev, int mode) throws RemoteException;
    /** API 31-32 only. */
    boolean injectInputAfterTransactionsApplied(InputEvent ev, int mode, boolean waitForAnimations) throws RemoteException;
    /** API 31 and up. */
    void syncInputTransactions(boolean waitForAnimations) throws RemoteException;
    /** API 30 and up. */
    boolean mirrorDisplay(int displayId, SurfaceControl outSurfaceControl) throws RemoteException;
    /** API 30-33 only. */
    void setDisplayWindowRotationController(IDisplayWindowRotationController controller) throws RemoteException;

    public static abstract class Stub extends Binder implements IWindowManager {
        public Stub() { throw new RuntimeException("Stub!"); }
        public static IWindowManager asInterface(IBinder obj) { throw new RuntimeException("Stub!"); }
    }
}
