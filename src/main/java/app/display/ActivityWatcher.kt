/*
 * Keeps a map of process ids to start times and connects a process observer and an activity
 * controller to the activity manager service. registerWatchers and unregisterWatchers add and
 * remove both of them together, and unregistering passes a null controller. pruneDeadProcesses
 * trims the map, and findRootTaskByPackage looks up a root task by package name through the same
 * service.
 */
package app.display

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.os.SystemClock
import app.icon.MainActivityCallback
import com.example.car_launcher.MainActivity

/**
 * Watches processes and activities through the activity manager. pidTimestamps is guarded by its
 * own monitor.
 */
class ActivityWatcher(
    activity: MainActivity,
    val callback: MainActivityCallback
) {
    val pidTimestamps = HashMap<Int, Long>()
    val activityManager = ActivityManager.getService()
    val processObserver = ProcessObserverStub(this)
    val activityController = ActivityControllerStub(this)

    companion object {
        @JvmStatic
        fun findRootTaskByPackage(watcher: ActivityWatcher, packageName: String?): ActivityTaskManager.RootTaskInfo? {
            // Returns the first root task whose component matches, or null when the service gives
            // no list or nothing matches. Each task's component is the first non-null of its top,
            // base, original and real activity.
            val rootTaskInfos = watcher.activityManager.getAllRootTaskInfos()
            rootTaskInfos?.let {
                for (info in it) {
                    val componentName = info.topActivity
                        ?: info.baseActivity
                        ?: info.origActivity
                        ?: info.realActivity

                    // The comparison allows null, so a null packageName matches a task whose four
                    // activities are all null.
                    if (componentName?.packageName == packageName) {
                        return info
                    }
                }
            }
            return null
        }
    }

    fun pruneDeadProcesses() {
        synchronized(pidTimestamps) {
            // The loop runs over a copy, so entries can be removed from the live map during
            // iteration without a ConcurrentModificationException.
            for ((pid, startTime) in HashMap(pidTimestamps)) {
                // Records at least 600000 ms old (ten minutes of uptime) are removed without a
                // query. For example, a start at uptime 1000 checked at 700000 has age 699000, so
                // it is removed.
                if (SystemClock.uptimeMillis() - startTime < 600000L) {
                    // A young record of a process that still runs is kept.
                    val runningProcesses = activityManager.getRunningAppProcesses()
                    // A null process list fails the == true test, so the record is removed.
                    if (runningProcesses?.any { it.pid == pid } == true) continue
                    pidTimestamps.remove(pid)
                } else {
                    pidTimestamps.remove(pid)
                }
            }
        }
    }

    fun registerWatchers() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun unregisterWatchers() {
        activityManager.unregisterProcessObserver(processObserver)
        activityManager.setActivityController(null, false)
    }
}
