/*
 * Keeps PID timestamps, and while monitoring is on lets the activity manager report process and
 * activity events to ProcessObserver and ActivityController. startMonitoring registers both and
 * stopMonitoring removes them. pruneStaleProcesses drops timestamp entries that are old or whose
 * process no longer runs.
 */
package app.tethering

import android.app.ActivityManager
import android.app.ActivityManager.StackInfo
import android.app.IActivityManager
import android.os.RemoteException
import android.os.SystemClock

import app.icon.MainActivityCallback

import com.example.car_launcher.MainActivity

/**
 * Tracks processes and activity changes through the activity manager.
 */
class ProcessMonitor(
    activity: MainActivity,
    val crashCallback: MainActivityCallback
) {
    /**
     * Keyed by PID, each holding the uptimeMillis at which it was recorded; pruneStaleProcesses
     * locks on this map.
     */
    val pidTimestamps = HashMap<Int?, Long?>()
    private val initialProcessStack: HashMap<*, *> = HashMap<Any?, Any?>()
    val activityManager: IActivityManager = ActivityManager.getService()
    val processObserver = ProcessObserver(this)
    val activityController = ActivityController(this)

    @Throws(RemoteException::class)
    fun pruneStaleProcesses() {
        synchronized(pidTimestamps) {
            val stalePids = ArrayList<Int?>()

            entries@ for (entry in pidTimestamps.entries) {
                val pid = entry.key
                val recordedAt = entry.value
                // An entry survives only if it is under 600000 ms old and its PID appears among
                // the running processes; for example, an entry recorded at 1000 with uptime 700000
                // has age 699000 and is removed. A null timestamp throws here, and a null process
                // list removes even young entries.
                if ((SystemClock.uptimeMillis() - recordedAt!!) < 600000L) {
                    val runningAppProcesses =
                        activityManager.getRunningAppProcesses()
                    if (runningAppProcesses != null) {
                        for (runningProcess in runningAppProcesses) {
                            // A young entry of a process that still runs is kept.
                            if (runningProcess.pid == pid) {
                                continue@entries
                            }
                        }
                    }
                }
                stalePids.add(pid)
            }

            // Removal happens after the loop because removing entries while iterating over them
            // would throw ConcurrentModificationException.
            for (pid in stalePids) {
                pidTimestamps.remove(pid)
            }
        }
    }

    /**
     * Returns the first stack, in the activity manager's order, whose top activity's package
     * matches; a null pkg matches a stack with no top activity.
     */
    fun findStackByPackage(pkg: String?): StackInfo? {
        val allStackInfos = activityManager.getAllStackInfos()
        for (stackInfo in allStackInfos) {
            val topActivity = stackInfo.topActivity
            if (topActivity?.packageName == pkg) {
                return stackInfo
            }
        }
        return null
    }

    fun startMonitoring() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun stopMonitoring() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }
}
