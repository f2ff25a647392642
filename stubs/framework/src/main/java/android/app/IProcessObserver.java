// Compile-only stand-in for the hidden framework interface android.app.IProcessObserver as API 29-33 have it (API 34 adds onProcessStarted).
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IProcessObserver extends IInterface {
    void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) throws RemoteException;
    void onForegroundServicesChanged(int pid, int uid, int serviceTypes) throws RemoteException;
    void onProcessDied(int pid, int uid) throws RemoteException;

    public static abstract class Stub extends Binder implements IProcessObserver {
        public Stub() { throw new RuntimeException("Stub!"); }
        /**
         * asBinder throws here, whereas an AIDL-generated Stub returns itself as its binder.
         */
        public IBinder asBinder() { throw new RuntimeException("Stub!"); }
    }
}
