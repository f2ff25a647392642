package app.display

import android.app.IActivityController
import android.content.Intent
import android.os.SystemClock

/**
 * Lets every activity start and resume, reports crashes of apps whose root task is visible, and
 * answers ANR reports.
 */
class ActivityControllerStub(val watcher: ActivityWatcher) : IActivityController.Stub() {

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
        if (processName == null) return true
        // The root task of the crashed package, told with its display only when visible.
        val rootTask = ActivityWatcher.findRootTaskByPackage(watcher, processName)
        if (rootTask != null && rootTask.visible) {
            watcher.callback(processName, rootTask.displayId)
        }
        return true
    }

    override fun appNotResponding(processName: String?, pid: Int, processStats: String?): Int {
        // The first report for a pid is recorded and answered with 1, a repeat clears it and gets 0.
        synchronized(watcher.pidTimestamps) {
            if (watcher.pidTimestamps[pid] == null) {
                watcher.pidTimestamps[pid] = SystemClock.uptimeMillis()
                return 1
            }
            watcher.pidTimestamps.remove(pid)
        }
        return 0
    }

    override fun appEarlyNotResponding(processName: String?, pid: Int, annotation: String?): Int = 0

    override fun systemNotResponding(msg: String?): Int = -1
}
