/*
 * Watches processes and activities through the system activity manager service. The constructor
 * builds a process observer and an activity controller, both holding this watcher. register
 * attaches both to the service and unregister detaches them, so register must run before either
 * can receive events. pidTimestamps maps process ids to uptime timestamps and is cleared of old or
 * dead entries by pruneStalePids. findRootTaskByPackage looks up a root task by the package of its
 * activity.
 */
package app.display2

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.IActivityManager
import android.os.Build
import android.os.SystemClock
import app.icon.MainActivityCallback
import com.example.car_launcher.MainActivity

@TargetApi(Build.VERSION_CODES.S)
class ActivityWatcher @TargetApi(Build.VERSION_CODES.S) constructor(
    activity: MainActivity,
    @JvmField
    val listener: MainActivityCallback
) {
    /**
     * Keys are pids and values are SystemClock.uptimeMillis readings; pruneStalePids iterates it
     * while holding the map's own lock.
     */
    @JvmField
    val pidTimestamps: MutableMap<Int, Long> = HashMap()
    val activityManager: IActivityManager
    val processObserver: ProcessDeathObserver
    val activityController: AnrActivityController

    init {
        // The service is fetched before the observer and controller are built, and both receive
        // this watcher as their owner.
        this.activityManager = ActivityManager.getService()
        this.processObserver = ProcessDeathObserver(this)
        this.activityController = AnrActivityController(this)
    }

    @TargetApi(Build.VERSION_CODES.R)
    public fun register() {
        activityManager.registerProcessObserver(this.processObserver)
        activityManager.setActivityController(this.activityController, false)
    }

    @TargetApi(Build.VERSION_CODES.R)
    fun unregister() {
        activityManager.unregisterProcessObserver(this.processObserver)
        // Passing null removes whichever activity controller was set by register.
        activityManager.setActivityController(null, false)
    }

    fun pruneStalePids() {
        synchronized(this.pidTimestamps) {
            val entryIterator = this.pidTimestamps.entries.iterator()
            while (entryIterator.hasNext()) {
                val entry = entryIterator.next()
                val value = entry.value
                // The limit is 600000 ms, ten minutes; an entry stamped at uptime 100000 is still
                // young at uptime 500000 (age 400000).
                if (SystemClock.uptimeMillis() - value < 10 * 60 * 1000L) {
                    // A young record of a pid that is still running is kept.
                    val procs = this.activityManager.runningAppProcesses
                    if (procs != null && procs.any { it.pid == entry.key }) {
                        continue
                    }
                    entryIterator.remove()
                } else {
                    // Entries ten minutes old or older are removed even if their process is still
                    // running.
                    entryIterator.remove()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        @TargetApi(Build.VERSION_CODES.R)
        fun findRootTaskByPackage(watcher: ActivityWatcher, packageName: String): ActivityTaskManager.RootTaskInfo? {
            // A null task list gives null; otherwise the first match in list order wins.
            val allTasks = watcher.activityManager.allRootTaskInfos ?: return null
            for (info in allTasks) {
                // The first non-null of top, base, original and real activity is used; if all are
                // null the safe call yields null, which never equals the non-null packageName, so
                // the task is skipped.
                val component = info.topActivity ?: info.baseActivity ?: info.origActivity ?: info.realActivity
                if (component?.packageName == packageName)
                    return info
            }
            return null
        }
    }
}
