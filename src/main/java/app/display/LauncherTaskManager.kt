/*
 * Launches app packages onto chosen displays and tracks which package is shown on each display
 * that has an app view. launchAppOnDisplay either reuses a root task that is already on the target
 * display or sends a launcher intent aimed at that display. TaskStackWatcher, registered in start,
 * reports task events back through updateDisplayPackage, which updates displayPackages, the view's
 * package name and the listeners. launchDisplayPackages holds packages launched on other displays
 * until their task comes to front. start and stop pair through started, and updateDisplayPackage
 * ignores events while stopped.
 */
package app.display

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
import app.view.AppViewHost
import app.view.AppViewRegistry
import app.view.RefreshableView
import virtualdisplay.ActionDispatcher

class LauncherTaskManager(context: Context) : AppViewRegistry(context) {

    /**
     * True only between start and stop; it stops a second listener registration and gates
     * updateDisplayPackage.
     */
    var started = false
    val taskListener: TaskStackWatcher = TaskStackWatcher(this)
    val activityManager: IActivityManager = ActivityManager.getService()
    val activityTaskManager: IActivityTaskManager = ActivityTaskManager.getService()
    val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    /**
     * Maps a display id to the package last seen there from task events; updateDisplayPackage
     * removes the package from other displays before inserting, so each package sits on at most
     * one display.
     */
    val displayPackages = HashMap<Int, String>()
    /**
     * Maps a display id to a package launched on a display other than the activity's own;
     * focusTaskOnDisplay consumes each entry once.
     */
    val launchDisplayPackages = HashMap<Int, String>()

    override fun removeView(viewId: Int) {
        val view: AppViewHost = getView(viewId) ?: return
        // Returns early for an unknown view id; otherwise drops that display's package record
        // before the base class removes the view.
        displayPackages.remove(view.displayId)
        super.removeView(viewId)
    }

    override fun isPackageAllowed(packageName: String): Boolean {
        val info = findRootTaskForPackage(packageName)
        // Allowed only when the package has a visible root task on a display that currently has a
        // view.
        return info != null && info.visible && getViewByDisplayId(info.displayId) != null
    }

    override fun start() {
        // Registers the task stack listener once. The started flag blocks a second registration,
        // and stop undoes it.
        if (started) return
        activityManager.registerTaskStackListener(taskListener)
        started = true
    }

    @Suppress("removal")
    protected fun finalize() {
        activityManager.unregisterTaskStackListener(taskListener)
    }

    override fun launchApp(displayId: Int, packageName: String) {
        try {
            launchAppOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            // Wraps any failure, including the validation errors thrown by launchAppOnDisplay,
            // with the display id and package in the message.
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun launchInView(viewId: Int, packageName: String) {
        // Does nothing when no view has this id.
        getView(viewId)?.attachListener(packageName, ActionDispatcher(4, this))
    }

    override fun stop() {
        if (!started) return
        activityManager.unregisterTaskStackListener(taskListener)
        started = false
    }

    /**
     * The key is removed after the loop, not inside it, so the map is never changed while it is
     * being iterated; only the first matching display is cleared.
     */
    fun removeDisplayForPackage(packageName: String) {
        val iter = displayPackages.iterator()
        var key: Int? = null
        while (iter.hasNext()) {
            val entry = iter.next()
            if (entry.value == packageName) {
                key = entry.key
                break
            }
        }
        key?.let { displayPackages.remove(it) }
    }

    /**
     * The package of each root task is taken from its top activity, else the base, original or
     * real activity; the first match is returned, or null if none matches.
     */
    fun findRootTaskForPackage(packageName: String): ActivityTaskManager.RootTaskInfo? {
        for (info in activityManager.allRootTaskInfos) {
            val activity = info.topActivity
                ?: info.baseActivity
                ?: info.origActivity
                ?: info.realActivity
            if (activity?.packageName == packageName) return info
        }
        return null
    }

    fun launchAppOnDisplay(displayId: Int, packageName: String) {
        if (displayId == -1) throw IllegalStateException("start app on invalid display")
        if (packageName.trim().isEmpty()) throw IllegalStateException("packageName is empty")
        val ctx = context
        // A launch onto the activity's own display clears any display record for the package, so
        // it is recorded fresh when its task events arrive.
        if (displayId == ctx.displayId) removeDisplayForPackage(packageName)
        val rootInfo = findRootTaskForPackage(packageName)
        // The package already has a root task on this display, so nothing is launched: the task is
        // focused if hidden and the display's view is refreshed.
        if (rootInfo != null && rootInfo.displayId == displayId) {
            if (!rootInfo.visible) activityTaskManager.setFocusedRootTask(rootInfo.taskId)
            val view: AppViewHost? = getViewByDisplayId(displayId)
            if (view != null) {
                val refreshable: RefreshableView? = view as? RefreshableView
                refreshable?.refresh()
            }
            return
        }

        if (displayId != ctx.displayId) {
            // focusTaskOnDisplay uses this entry to focus the task once it moves to front on that
            // display.
            launchDisplayPackages[displayId] = packageName
        }
        val activities = launcherApps.getActivityList(packageName, ctx.user)
        // The first launcher activity from LauncherApps is used; if the package has none, nothing
        // launches and any entry just stored stays in launchDisplayPackages.
        val intent: Intent? = if (activities.isNullOrEmpty()) {
            null
        } else {
            val target = activities[0].componentName
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(target)
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
            // stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            val options = ActivityOptions.makeBasic()
            options.setLaunchDisplayId(displayId)
            options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)
            // The launch goes through a PendingIntent that is sent with the options bundle, which
            // carries the target display and the fullscreen windowing mode.
            val pending = PendingIntent.getActivity(
                ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            try {
                pending.send(null, 0, null, null, null, null, options.toBundle())
            } catch (e: PendingIntent.CanceledException) {
                throw RuntimeException(e)
            }
        }
    }

    companion object {
        /**
         * Returns the root task whose own id is taskId, or that lists taskId among its child
         * tasks; null otherwise.
         */
        fun findRootTaskForTask(launcher: LauncherTaskManager, taskId: Int): ActivityTaskManager.RootTaskInfo? {
            for (info in launcher.activityManager.allRootTaskInfos) {
                if (info.taskId == taskId) return info
                val ids = info.childTaskIds
                for (childId in ids) {
                    if (childId == taskId) return info
                }
            }
            return null
        }

        /**
         * Runs on the UI thread from TaskStackWatcher. Example: if display 2 has a view and
         * displayPackages[2] is "a", an event for "b" removes "b" from any other display, sets
         * displayPackages[2] to "b", refreshes the view, sets its package name and notifies
         * listeners with true. If the record is already "b", or display 2 has no view, nothing
         * happens.
         */
        fun updateDisplayPackage(launcher: LauncherTaskManager, taskId: Int, name: ComponentName, displayId: Int) {
            val map = launcher.displayPackages
            if (!launcher.started) return
            val view: AppViewHost? = launcher.getViewByDisplayId(displayId)
            if (view != null && map[displayId] != name.packageName) {
                launcher.removeDisplayForPackage(name.packageName)
                map[displayId] = name.packageName
                val refreshable: RefreshableView? = view as? RefreshableView
                refreshable?.refresh()
                view.currentPackageName = name.packageName
                launcher.notifyListener(view.viewId, name.packageName, true)
            }
        }
    }
}
