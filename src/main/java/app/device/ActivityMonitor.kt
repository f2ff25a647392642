/*
 * Hooks a process observer and an activity controller into the system ActivityManager for the
 * launcher activity. register installs both and unregister removes both, so the two are meant to
 * be called as a pair. pidTimestamps maps process IDs to uptime milliseconds and is pruned under
 * its own lock. findStackByPackage scans the system's stacks for one whose top activity belongs to
 * a given package.
 */
package app.device

import android.app.ActivityManager
import android.os.RemoteException
import android.os.SystemClock

import app.icon.MainActivityCallback
import com.example.car_launcher.MainActivity

import java.util.HashMap

class ActivityMonitor(
    context: MainActivity,
    val crashCallback: MainActivityCallback,
) {

    val activityManager = ActivityManager.getService()
    val pidTimestamps = HashMap<Int, Long>()

    val processObserver = ProcessObserver(this)
    val activityController = ActivityController(this)

    fun findStackByPackage(packageName: String): ActivityManager.StackInfo? {
        // Returns the first match in the order the service lists stacks, or null; a stack with no
        // top activity never matches.
        return activityManager.allStackInfos.firstOrNull { stackInfo ->
            stackInfo.topActivity?.packageName == packageName
        }
    }

    /**
     * Drops each tracked PID that is ten minutes old or no longer among the running processes.
     */
    @Throws(RemoteException::class)
    fun pruneStalePids() {
        synchronized(pidTimestamps) {
            val iterator = pidTimestamps.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val timestamp = entry.value
                // 10 * 60_000 is 600,000 ms; an entry stamped at uptime 100,000 counts as young
                // until uptime reaches 700,000.
                if (SystemClock.uptimeMillis() - timestamp < 10 * 60_000) {
                    // A young entry of a pid that is still running is kept.
                    if (activityManager.runningAppProcesses?.any { it.pid == entry.key } == true) continue
                    iterator.remove()
                    continue
                }

                iterator.remove()
            }
        }
    }

    fun register() {
        activityManager.registerProcessObserver(processObserver)
        activityManager.setActivityController(activityController, false)
    }

    fun unregister() {
        activityManager.unregisterProcessObserver(processObserver)
        // Passing null clears the controller installed by register.
        activityManager.setActivityController(null, false)
    }

}
