// Compile-only stand-in for the hidden framework interface android.view.IWindowSession: reparentDisplayContent exists only in API 29-30, updateDisplayContentLocation in API 29-32.
package android.view;

import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowSession extends IInterface {
    /** API 29-30 only. */
    void reparentDisplayContent(IWindow window, SurfaceControl sc, int displayId) throws RemoteException;
    /** API 29-32 only. */
    void updateDisplayContentLocation(IWindow window, int x, int y, int displayId) throws RemoteException;
}
