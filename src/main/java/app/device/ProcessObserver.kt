package app.device

import android.app.IProcessObserver

/**
 * Keeps the monitor's ANR records in step with process deaths and foreground changes.
 */
class ProcessObserver(
    private val monitor: ActivityMonitor,
) : IProcessObserver.Stub() {

    override fun onForegroundActivitiesChanged(pid: Int, uid: Int, foregroundActivities: Boolean) {
        monitor.pruneStalePids()
    }

    override fun onForegroundServicesChanged(pid: Int, uid: Int, serviceTypes: Int) {}

    override fun onProcessDied(pid: Int, uid: Int) {
        // A reused pid starts without a record.
        synchronized(monitor.pidTimestamps) {
            monitor.pidTimestamps.remove(pid)
        }
        monitor.pruneStalePids()
    }
}
