/*
 * Process observer for an ActivityWatcher. It drops a dead process's pid from the shared
 * pidTimestamps map under that map's lock, and asks the watcher to prune stale pids after process
 * deaths and foreground changes.
 */
package app.display2;

import android.app.IProcessObserver;
import android.os.RemoteException;

public final class ProcessDeathObserver extends IProcessObserver.Stub {
    public final ActivityWatcher manager;

    public ProcessDeathObserver(ActivityWatcher manager) {
        this.manager = manager;
    }

    @Override
    public final void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
    }

    @Override
    public final void onProcessDied(int pid, int uid) throws RemoteException {
        synchronized (manager.pidTimestamps) {
            // Removing the pid means a later pid reuse starts with a first-report answer in
            // AnrActivityController.
            manager.pidTimestamps.remove(pid);
        }
        manager.pruneStalePids();
    }

    @Override
    public final void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) throws RemoteException {
        manager.pruneStalePids();
    }
}
