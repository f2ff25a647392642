// Compile-only stand-in for the hidden framework interface android.view.IDisplayWindowRotationCallback (API 30-33 only).
package android.view;

import android.os.IInterface;
import android.os.RemoteException;
import android.window.WindowContainerTransaction;

public interface IDisplayWindowRotationCallback extends IInterface {
    void continueRotateDisplay(int targetRotation, WindowContainerTransaction t) throws RemoteException;
}
