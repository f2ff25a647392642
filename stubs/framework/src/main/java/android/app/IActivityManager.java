// Compile-only stand-in for the hidden framework interface android.app.IActivityManager (API 29-33): getAllStackInfos is API 29-30, getAllRootTaskInfos API 31 and up.
package android.app;

import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface IActivityManager extends IInterface {
    void setActivityController(IActivityController watcher, boolean imAMonkey) throws RemoteException;
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException;
    void registerProcessObserver(IProcessObserver observer) throws RemoteException;
    void unregisterProcessObserver(IProcessObserver observer) throws RemoteException;
    /** API 29-30 only. */
    List<ActivityManager.StackInfo> getAllStackInfos() throws RemoteException;
    /** API 31 and up. */
    List<ActivityTaskManager.RootTaskInfo> getAllRootTaskInfos() throws RemoteException;
    void registerTaskStackListener(ITaskStackListener listener) throws RemoteException;
    void unregisterTaskStackListener(ITaskStackListener listener) throws RemoteException;
}
