package app.display

import android.app.IProcessObserver

/**
 * Keeps the watcher's ANR records in step with process deaths and foreground changes.
 */
class ProcessObserverStub(val watcher: ActivityWatcher) : IProcessObserver.Stub() {

    override fun onForegroundActivitiesChanged(pid: Int, uid: Int, foregroundActivities: Boolean) {
        watcher.pruneDeadProcesses()
    }

    override fun onForegroundServicesChanged(pid: Int, uid: Int, serviceTypes: Int) {}

    override fun onProcessDied(pid: Int, uid: Int) {
        // A reused pid starts without a record.
        synchronized(watcher.pidTimestamps) {
            watcher.pidTimestamps.remove(pid)
        }
        watcher.pruneDeadProcesses()
    }
}
