// Compile-only stand-in for the hidden framework interface android.view.IDisplayWindowRotationController (API 30-33 only).
package android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDisplayWindowRotationController extends IInterface {
    void onRotateDisplay(int displayId, int fromRotation, int toRotation, IDisplayWindowRotationCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IDisplayWindowRotationController {
        public Stub() { throw new RuntimeException("Stub!"); }
        /**
         * asBinder throws here; an AIDL-generated Stub returns itself.
         */
        public IBinder asBinder() { throw new RuntimeException("Stub!"); }
    }
}
