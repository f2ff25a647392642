package app.tethering

import android.app.IActivityController
import android.content.Intent
import android.os.SystemClock

/**
 * Lets every activity start and resume, reports crashes of apps whose stack is visible, and
 * answers ANR reports.
 */
class ActivityController(val monitor: ProcessMonitor) : IActivityController.Stub() {

    override fun activityStarting(intent: Intent?, pkg: String?): Boolean = true

    override fun activityResuming(pkg: String?): Boolean = true

    override fun appCrashed(
        processName: String?,
        pid: Int,
        shortMsg: String?,
        longMsg: String?,
        timeMillis: Long,
        stackTrace: String?
    ): Boolean {
        if (processName != null) {
            // The stack of the crashed package, told with its display only when visible.
            val stackInfo = monitor.findStackByPackage(processName)
            if (stackInfo != null && stackInfo.visible) {
                monitor.crashCallback(processName, stackInfo.displayId)
            }
        }
        return true
    }

    override fun appNotResponding(processName: String?, pid: Int, processStats: String?): Int {
        // The first report for a pid is recorded and answered with 1, a repeat clears it and gets 0.
        synchronized(monitor.pidTimestamps) {
            if (monitor.pidTimestamps[pid] == null) {
                monitor.pidTimestamps[pid] = SystemClock.uptimeMillis()
                return 1
            }
            monitor.pidTimestamps.remove(pid)
        }
        return 0
    }

    override fun appEarlyNotResponding(processName: String?, pid: Int, annotation: String?): Int = 0

    override fun systemNotResponding(msg: String?): Int = -1
}
