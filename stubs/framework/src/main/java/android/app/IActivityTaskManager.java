// Compile-only stand-in for the hidden framework interface android.app.IActivityTaskManager (API 29-33): setFocusedStack is API 29-30, setFocusedRootTask API 31 and up.
package android.app;

import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityTaskManager extends IInterface {
    /** API 29-30 only. */
    void setFocusedStack(int stackId) throws RemoteException;
    /** API 31 and up. */
    void setFocusedRootTask(int taskId) throws RemoteException;
    void setTaskResizeable(int taskId, int resizeableMode) throws RemoteException;
}
