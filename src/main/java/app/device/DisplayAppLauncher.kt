/*
 * Launches apps onto displays and keeps a record of which package is on top of each display,
 * driven by a system task-stack listener. launchApp validates the target and then either refocuses
 * and refreshes an existing stack or sends a launcher intent through a PendingIntent whose options
 * carry the display id. TaskStackWatcher callbacks feed updateDisplayPackage, which updates
 * displayPackages, the display's view and the registered listeners. pendingLaunches remembers
 * launches to other displays so the watcher can focus them later. updateDisplayPackage records
 * nothing until start has been called.
 */
package app.device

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
import strings.StringUtils
import virtualdisplay.ActionDispatcher

internal class DisplayAppLauncher(
    ctx: Context,
) : AppViewRegistry(ctx) {

    val activityManager: IActivityManager = ActivityManager.getService()
    val activityTaskManager: IActivityTaskManager = ActivityTaskManager.getService()
    val launcherApps: LauncherApps
    /**
     * Display id to the package last recorded on top of it. updateDisplayPackage drops a package's
     * previous entry before adding the new one, so a package moving between displays is listed
     * once.
     */
    val displayPackages: MutableMap<Int, String> = HashMap()
    /**
     * Display id to a package launched on a display other than this context's own.
     * TaskStackWatcher.refocusStackForPackage removes the entry on the next visible task
     * description change for that display.
     */
    val pendingLaunches: MutableMap<Int, String> = HashMap()
    var started = false
    /**
     * Created with the launcher but registered with the activity manager only by start.
     */
    val taskStackListener = TaskStackWatcher(this)

    init {
        launcherApps = ctx.getSystemService("launcherapps") as LauncherApps
    }

    /**
     * Drops the display's package record before the base class removes the view; an unknown view
     * id changes nothing.
     */
    override fun removeView(viewId: Int) {
        val view = getView(viewId)
        if (view == null) return
        displayPackages.remove(view.getDisplayId())
        super.removeView(viewId)
    }

    /**
     * True only when the package is the top activity of a stack that is visible and whose display
     * has a registered view.
     */
    override fun isPackageAllowed(pkg: String): Boolean {
        val stack = findStackByPackage(pkg) ?: return false
        return stack.visible && getViewByDisplayId(stack.displayId) != null
    }

    /**
     * The started flag makes repeated start and stop calls do nothing, and it also gates
     * updateDisplayPackage.
     */
    override fun start() {
        if (started) return
        activityManager.registerTaskStackListener(taskStackListener)
        started = true
    }

    override fun launchApp(displayId: Int, packageName: String) {
        try {
            launchAppOnDisplay(displayId, packageName)
        } catch (e: Exception) {
            // Any failure is rethrown unchecked, with the display id and package in the message.
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun launchInView(viewId: Int, packageName: String) {
        val view = getView(viewId) ?: return
        view.attachListener(packageName, ActionDispatcher(2, this))
    }

    override fun stop() {
        if (!started) return
        activityManager.unregisterTaskStackListener(taskStackListener)
        started = false
    }

    fun finalize() {
        activityManager.unregisterTaskStackListener(taskStackListener)
    }

    /**
     * Removes only the first display found holding pkg, and HashMap iteration order decides which
     * one that is if several hold it.
     */
    fun removeDisplayPackage(pkg: String) {
        val map = displayPackages
        var found: Int? = null
        for ((key, value) in map) {
            if (value == pkg) { found = key; break }
        }
        found?.let { map.remove(it) }
    }

    /**
     * Matches a stack whose own id equals taskId or whose task list contains it. The first hit in
     * getAllStackInfos order wins, null if none, and each call queries the activity manager again.
     */
    fun findStackByTask(taskId: Int): ActivityManager.StackInfo? {
        for (info in activityManager.getAllStackInfos()) {
            if (info.stackId == taskId) return info
            for (containedTaskId in info.taskIds) {
                if (containedTaskId == taskId) return info
            }
        }
        return null
    }

    /**
     * Looks only at each stack's top activity, so a stack without one never matches, and a package
     * covered by another activity in its stack is not found.
     */
    fun findStackByPackage(pkg: String): ActivityManager.StackInfo? {
        for (info in activityManager.getAllStackInfos()) {
            val top = info.topActivity
            val topPackage = if (top != null) top.getPackageName() else null
            if (topPackage == pkg) return info
        }
        return null
    }

    /**
     * Rejects display -1 and a package that is empty after trimming, before any state changes.
     * Launching on this context's own display forgets the package's record on other displays.
     */
    fun launchAppOnDisplay(displayId: Int, pkg: String) {
        if (displayId == -1) {
            throw IllegalStateException("start app on invalid display")
        }
        if (StringUtils.trim(pkg).toString().length <= 0) {
            throw IllegalStateException("packageName is empty")
        }
        if (displayId == context.getDisplayId()) {
            removeDisplayPackage(pkg)
        }
        // If the package already tops a stack on the target display, nothing new is launched. An
        // invisible stack is focused, and a RefreshableView on that display is refreshed.
        val existing = findStackByPackage(pkg)
        if (existing != null && existing.displayId == displayId) {
            if (!existing.visible) {
                activityTaskManager.setFocusedStack(existing.stackId)
            }
            val existingView = getViewByDisplayId(displayId)
            if (existingView != null) {
                val refreshable = if (existingView is RefreshableView) existingView else null
                if (refreshable != null) {
                    refreshable.refresh()
                    return
                }
            }
        } else {
            // Launches to other displays are remembered even when no launcher activity is found
            // below, in which case nothing is sent.
            if (displayId != context.getDisplayId()) {
                pendingLaunches.put(displayId, pkg)
            }
            // Uses the first launcher activity listed for the package under this context's user.
            val launcherActivities = launcherApps.getActivityList(pkg, context.getUser())
            val launchIntent = if (launcherActivities != null && launcherActivities.isNotEmpty()) {
                Intent("android.intent.action.MAIN")
                    .addCategory("android.intent.category.LAUNCHER")
                    .setComponent(launcherActivities[0].getComponentName())
            } else null
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // The display id and fullscreen mode travel in the options bundle given to send,
                // not on the intent.
                val options = ActivityOptions.makeBasic()
                options.setLaunchDisplayId(displayId)
                options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)
                // With request code 0 and FLAG_UPDATE_CURRENT, launches of the same component
                // share one PendingIntent.
                var pendingIntent = PendingIntent.getActivity(
                    context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                try {
                    pendingIntent.send(null, 0, null, null, null, null, options.toBundle())
                } catch (e: PendingIntent.CanceledException) {
                    // launchApp wraps this again, adding the display id and package.
                    throw RuntimeException(e)
                }
            }
        }
    }

    companion object {

        /**
         * TaskStackWatcher calls it from runOnUiThread blocks. It returns early when not started,
         * when the display has no view, or when the package is already recorded there, so repeated
         * events for one app cause no refresh. Example: with {2:"a"}, an event for "b" on display
         * 2 removes "b" elsewhere, stores {2:"b"}, refreshes the view, sets its package and
         * notifies listeners with the view's id.
         */
        fun updateDisplayPackage(
            manager: DisplayAppLauncher,
            taskId: Int,
            component: ComponentName,
            displayId: Int,
        ) {
            val map = manager.displayPackages
            if (!manager.started) return
            val view = manager.getViewByDisplayId(displayId)
            if (view == null) return
            if (map[displayId] == component.getPackageName()) return

            val packageName = component.getPackageName()
            // Removed before the new entry is stored, so the package's old display loses it and
            // this display gains it.
            manager.removeDisplayPackage(packageName)

            map[displayId] = component.getPackageName()

            if (view is RefreshableView) {
                view.refresh()
            }

            view.setCurrentPackageName(component.getPackageName())

            val viewId = view.getViewId()
            val pkgName = component.getPackageName()
            manager.notifyListener(viewId, pkgName, true)
        }
    }
}
