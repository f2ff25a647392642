/*
 * Acts as the system activity controller for an ActivityWatcher. Activity starts and resumes are
 * always allowed. A crash of a package whose root task is visible is passed to the watcher's
 * listener with that task's display id. Not-responding reports are filtered per pid through the
 * watcher's pidTimestamps map, which ProcessDeathObserver also trims, so every access to it is
 * synchronized on the map.
 */
package app.display2;

import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

public final class AnrActivityController extends IActivityController.Stub {
    public final ActivityWatcher manager;

    public AnrActivityController(ActivityWatcher manager) {
        this.manager = manager;
    }

    @Override
    public final boolean activityStarting(Intent intent, String pkg) {
        return true;
    }

    @Override
    public final boolean activityResuming(String pkg) {
        return true;
    }

    @Override
    public final boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMs, String stackTrace) throws RemoteException {
        if (processName != null) {
            ActivityTaskManager.RootTaskInfo root = ActivityWatcher.findRootTaskByPackage(manager, processName);
            // Only a visible root task triggers the listener; a crash in a hidden task, or one
            // with no matching root task, is just answered with true.
            if (root != null && root.visible) {
                manager.listener.invoke(processName, root.displayId);
            }
        }
        return true;
    }

    @Override
    public final int appNotResponding(String processName, int pid, String info) {
        // First report for a pid is remembered and answered with 1; a repeated one is answered with 0.
        synchronized (manager.pidTimestamps) {
            Long time = manager.pidTimestamps.get(pid);
            if (time == null) {
                manager.pidTimestamps.put(pid, SystemClock.uptimeMillis());
                return 1;
            }
            // Removing the entry makes the pattern cycle per pid: the first report answers 1, the
            // second 0, and a third again counts as a first report and answers 1.
            manager.pidTimestamps.remove(Integer.valueOf(pid));
        }
        return 0;
    }

    @Override
    public final int appEarlyNotResponding(String processName, int pid, String annotation) {
        return 0;
    }

    @Override
    public final int systemNotResponding(String msg) {
        return -1;
    }
}
