/*
 * Launches an app's launcher activity onto a chosen display and tracks which package each
 * registered view's display is showing, using the activity manager's stack list as the source of
 * truth. After start() registers a TaskStackMonitor, its callbacks run setDisplayPackage on the UI
 * thread. That call updates displayPackages, refreshes the view and notifies listeners.
 * pendingLaunches records what was asked for on another display, so the monitor can focus that
 * stack once the app appears. Until start() runs, stack events change nothing, because
 * setDisplayPackage returns early while started is false.
 */
package app.tethering

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.PendingIntent
import android.app.WindowConfiguration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import app.view.AppViewRegistry
import app.view.RefreshableView
import virtualdisplay.ActionDispatcher

class DisplayAppLauncher(context: Context) : AppViewRegistry(context) {

    val activityManager: IActivityManager = ActivityManager.getService()
    val activityTaskManager: IActivityTaskManager = ActivityTaskManager.getService()
    val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Display id to the package last recorded for the view on that display; setDisplayPackage
     * clears a package from any other display before storing it, so that path keeps each package
     * under one display.
     */
    val displayPackages = HashMap<Int, String>()
    /**
     * Display id to the package requested by launchAppOnDisplay for a display other than the
     * context's own; a later launch to the same display overwrites it, and TaskStackMonitor
     * removes it when a visible task there changes description.
     */
    val pendingLaunches = HashMap<Int, String>()
    val stackListener = TaskStackMonitor(this)
    var started = false

    /**
     * Allowed only when the first stack whose top activity belongs to the package is visible and
     * its display has a registered view; a package that is only below the top of a stack is not
     * found.
     */
    override fun isPackageAllowed(packageName: String): Boolean {
        val stackInfo = findStackByPackage(packageName)
        return stackInfo != null && stackInfo.visible && getViewByDisplayId(stackInfo.displayId) != null
    }

    /**
     * The started flag keeps the listener registered once, however often start or stop is called.
     */
    override fun start() {
        if (started) {
            return
        }

        activityManager.registerTaskStackListener(stackListener)
        started = true
    }

    override fun stop() {
        if (!started) {
            return
        }

        activityManager.unregisterTaskStackListener(stackListener)
        started = false
    }

    /**
     * Every failure, including the precondition checks below and a cancelled PendingIntent,
     * surfaces as a RuntimeException whose message carries the display, the package and the
     * original exception's text.
     */
    override fun launchApp(displayId: Int, packageName: String) {
        try {
            launchAppOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    /**
     * An unknown viewId does nothing.
     */
    override fun launchInView(viewId: Int, packageName: String) {
        getView(viewId)?.attachListener(packageName, ActionDispatcher(3, this))
    }

    fun finalize() {
        activityManager.unregisterTaskStackListener(stackListener)
    }

    /**
     * Matches a stack either by its own id or by any task id it contains, returning the first hit
     * in allStackInfos order; e.g. taskId 12 with stack 5 holding tasks [11, 12] gives stack 5,
     * unless an earlier stack has id 12.
     */
    fun findStackByTaskId(taskId: Int): ActivityManager.StackInfo? {
        for (stackInfo in activityManager.allStackInfos) {
            if (stackInfo.stackId == taskId) {
                return stackInfo
            }

            val taskIds = stackInfo.taskIds
            for (id in taskIds) {
                if (id == taskId) {
                    return stackInfo
                }
            }
        }

        return null
    }

    fun findStackByPackage(packageName: String): ActivityManager.StackInfo? {
        for (stackInfo in activityManager.allStackInfos) {
            val topActivity = stackInfo.topActivity
            if (topActivity?.packageName == packageName) {
                return stackInfo
            }
        }

        return null
    }

    /**
     * Preconditions: display -1 and a blank or whitespace-only package are rejected before any
     * system call.
     */
    fun launchAppOnDisplay(displayId: Int, packageName: String) {
        if (displayId == -1) {
            throw IllegalStateException("start app on invalid display")
        }
        if (packageName.trim().isEmpty()) {
            throw IllegalStateException("packageName is empty")
        }

        // Launching onto the launcher's own display drops the package from whichever display it
        // was recorded against.
        if (displayId == context.displayId) {
            clearDisplayPackage(packageName)
        }

        val existingStack = findStackByPackage(packageName)

        // When the app's stack is already on the target display, no intent is sent: a hidden stack
        // is focused and a RefreshableView is refreshed. A stack on another display, or none,
        // takes the launch path.
        if (existingStack != null && existingStack.displayId == displayId) {
            if (!existingStack.visible) {
                activityTaskManager.setFocusedStack(existingStack.stackId)
            }

            val existingView = getViewByDisplayId(displayId)
            if (existingView != null) {
                val refreshableView = existingView as? RefreshableView
                if (refreshableView != null) {
                    refreshableView.refresh()
                    return
                }
            }
        } else {
            // The own display is never recorded as pending, so the focus step in TaskStackMonitor
            // applies only to other displays.
            if (displayId != context.displayId) {
                pendingLaunches[displayId] = packageName
            }

            // Only the first launcher activity is used. With none, no intent is sent, but a
            // pending entry recorded above stays in place.
            val launcherActivities = launcherApps.getActivityList(packageName, context.user)
            val intent = if (launcherActivities.isNullOrEmpty()) {
                null
            } else {
                Intent("android.intent.action.MAIN")
                    .addCategory("android.intent.category.LAUNCHER")
                    .setComponent(launcherActivities[0].componentName)
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                // The display id and fullscreen mode travel in the options bundle passed to send,
                // which is what places the activity on the target display.
                val options = ActivityOptions.makeBasic()
                options.setLaunchDisplayId(displayId)
                options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)

                // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent for an
                // equal intent, so repeated launches of the same component update one entry.
                val pendingIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                try {
                    pendingIntent.send(null, 0, null, null, null, null, options.toBundle())
                } catch (e: PendingIntent.CanceledException) {
                    throw RuntimeException(e)
                }
            }
        }
    }

    /**
     * The display's package record is dropped before the base class forgets the view; an unknown
     * viewId returns without touching either.
     */
    public override fun removeView(viewId: Int) {
        val view = getView(viewId) ?: return
        val displayId = view.displayId
        displayPackages.remove(displayId)
        super.removeView(viewId)
    }

    /**
     * Removes only the first entry holding the package.
     */
    fun clearDisplayPackage(packageName: String) {
        val displayId = displayPackages.entries.firstOrNull { it.value == packageName }?.key
        if (displayId != null) {
            displayPackages.remove(displayId)
        }
    }

    companion object {
        /**
         * Skips the update when the launcher is not started, when no view exists for the display,
         * or when the display already records this package, which avoids repeated refreshes and
         * notifications. Otherwise it moves the package: with P recorded on display 2 and a task
         * for P appearing on display 3, entry 2 is removed, display 3 maps to P, and that view is
         * refreshed, given P and reported through notifyListener.
         */
        fun setDisplayPackage(
            launcher: DisplayAppLauncher,
            stackId: Int,
            componentName: ComponentName,
            displayId: Int
        ) {
            val displayPackages = launcher.displayPackages
            if (!launcher.started) {
                return
            }

            val view = launcher.getViewByDisplayId(displayId) ?: return
            if (displayPackages[displayId] == componentName.packageName) {
                return
            }

            val packageName = componentName.packageName
            launcher.clearDisplayPackage(packageName)
            displayPackages[displayId] = componentName.packageName

            val refreshableView = view as? RefreshableView
            if (refreshableView != null) {
                refreshableView.refresh()
            }

            view.setCurrentPackageName(componentName.packageName)
            val viewId = view.viewId
            val currentPackageName = componentName.packageName
            launcher.notifyListener(viewId, currentPackageName, true)
        }
    }
}
