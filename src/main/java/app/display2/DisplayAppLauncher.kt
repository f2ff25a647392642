/*
 * Launches apps onto chosen displays and records which package each display with a registered view
 * is showing, so that views can be refreshed and listeners notified when that package changes.
 * displayPackages maps a display id to its package, and pendingLaunchPackages holds launches aimed
 * at displays other than the host display until restoreFocus consumes them. Task events reach this
 * class through a TaskStackObserver that is registered only between start() and stop().
 * updateDisplayPackage ignores events while the launcher is stopped. Running tasks are looked up
 * from the activity manager's root task list on each call, with no local cache.
 */
package app.display2

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.ActivityTaskManager.RootTaskInfo
import android.app.IActivityManager
import android.app.IActivityTaskManager
import android.app.PendingIntent
import android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.view.Display
import app.view.AppViewRegistry
import app.view.RefreshableView
import virtualdisplay.ActionDispatcher
import java.util.HashMap

class DisplayAppLauncher(context: Context) : AppViewRegistry(context) {
    /**
     * Guards listener registration so that repeated start() or stop() calls do nothing.
     * updateDisplayPackage also reads it to drop task events while the launcher is stopped.
     */
    var started: Boolean = false
    val taskListener = TaskStackObserver(this)
    val activityManager: IActivityManager = ActivityManager.getService()
    val taskManager: IActivityTaskManager = ActivityTaskManager.getService()
    val launcherApps: LauncherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    /**
     * Maps a display id to the package last recorded for it. An entry is dropped when its view is
     * removed, or when the package is recorded on a different display.
     */
    val displayPackages: HashMap<Int, String> = HashMap()
    /**
     * Maps a display id to a package launched there from launchAppOnDisplay. Only displays other
     * than the host display get an entry, and restoreFocus removes the entry whether or not the
     * package matches.
     */
    val pendingLaunchPackages: HashMap<Int, String> = HashMap()

    override fun removeView(viewId: Int) {
        val container = getView(viewId) ?: return
        // The display id has to be read before super.removeView drops the view; after that call
        // getView finds nothing and the map entry would be left behind.
        val containerId = container.displayId

        displayPackages.remove(containerId)

        super.removeView(viewId)
    }

    override fun isPackageAllowed(packageName: String): Boolean {
        val taskInfo = findRootTaskForPackage(packageName)

        // A package with no root task gives false. Otherwise its first listed root task must be
        // visible and must sit on a display that has a registered view.
        return taskInfo != null && taskInfo.visible && getViewByDisplayId(taskInfo.displayId) != null
    }

    override fun start() {
        if (this.started) {
            return
        }

        this.activityManager.registerTaskStackListener(this.taskListener)
        this.started = true
    }

    @Suppress("deprecation")
    protected fun finalize() {
        this.activityManager.unregisterTaskStackListener(this.taskListener)
    }

    override fun launchApp(displayId: Int, packageName: String) {
        try {
            launchAppOnDisplay(displayId, packageName)

        } catch (e: Exception) {
            // Any failure, including the argument checks in launchAppOnDisplay, becomes a
            // RuntimeException that carries the display id and the package name.
            throw RuntimeException("startAppOnDisplay $displayId $packageName: $e")
        }
    }

    override fun launchInView(viewId: Int, currentPackage: String) {
        // An unknown view id returns without attaching a listener.
        val view = getView(viewId) ?: return

        view.attachListener(currentPackage, ActionDispatcher(5, this))
    }

    override fun stop() {
        if (!this.started) {
            return
        }

        this.activityManager.unregisterTaskStackListener(this.taskListener)
        this.started = false
    }

    /**
     * Removes only the first display entry whose value is the package. The key is saved during the
     * loop and removed afterwards, because removing from a HashMap while iterating its entries
     * throws ConcurrentModificationException.
     */
    fun removeDisplayPackage(packageName: String) {
        var foundDisplayId: Int? = null

        for (entry in this.displayPackages.entries) {
            val displayId = entry.key
            val displayPackageName = entry.value

            if (displayPackageName == packageName) {
                foundDisplayId = displayId
                break
            }
        }

        if (foundDisplayId != null) {
            this.displayPackages.remove(foundDisplayId)
        }
    }

    fun findRootTaskForPackage(packageName: String): RootTaskInfo? {
        return this.activityManager.allRootTaskInfos
            .find {
                val componentName =
                    it.topActivity ?: it.baseActivity ?: it.origActivity ?: it.realActivity
                return@find componentName?.packageName == packageName
            }
    }

    fun launchAppOnDisplay(displayId: Int, packageName: String) {
        if (displayId == Display.INVALID_DISPLAY) {
            throw IllegalStateException(
                "start app on invalid display"
            )
        }
        // A name made only of spaces trims to empty, so it is rejected here too.
        if (!(packageName.trim().isNotEmpty())) {
            throw IllegalStateException(
                "packageName is empty"
            )
        }

        // Once the package is launched onto the host display, it no longer counts as shown on any
        // other display.
        if (displayId == this.context.displayId) {
            this.removeDisplayPackage(packageName)
        }

        val taskInfo = findRootTaskForPackage(packageName)

        // If the package's task already sits on the target display, nothing is launched. A hidden
        // task is given focus, and then a refreshable view is refreshed. A task on a different
        // display falls through and is launched again with this display id.
        if (taskInfo != null && taskInfo.displayId == displayId) {
            if (!taskInfo.visible) {
                this.taskManager.setFocusedRootTask(taskInfo.taskId)
            }

            val container = this.getViewByDisplayId(displayId)

            if (container == null) {
                return
            }

            val refreshableContainer: RefreshableView? = if (container is RefreshableView) {
                container
            } else {
                null
            }

            if (refreshableContainer == null) {
                return
            }

            refreshableContainer.refresh()

            return
        }

        if (displayId != this.context.displayId) {
            // Recorded so that restoreFocus can focus the task once it comes to the front on that
            // display.
            this.pendingLaunchPackages[displayId] = packageName
        }

        // Only the package's first launcher activity for the context's user is used. A package
        // with no launcher activity returns silently, and any pending entry set above stays in
        // place.
        val launcherActivity = launcherApps.getActivityList(packageName, this.context.user)

        val intent = if (launcherActivity.isNullOrEmpty()) {
            null
        } else {
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(launcherActivity[0].componentName)
        }

        if (intent == null) {
            return
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        val activityOptions = ActivityOptions.makeBasic()

        // The options send the new task to the target display in fullscreen mode. They take effect
        // because they go to send() as the options bundle.
        activityOptions.launchDisplayId = displayId
        activityOptions.launchWindowingMode = WINDOWING_MODE_FULLSCREEN

        val pendingIntent = PendingIntent.getActivity(
            this.context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            pendingIntent.send(null, 0, null, null, null, null, activityOptions.toBundle())
        } catch (ex: PendingIntent.CanceledException) {
            throw RuntimeException(ex)
        }
    }

    companion object {
        /**
         * Matches a root task by its own id or by any of its child task ids, so the id of a child
         * task still resolves to its root.
         */
        fun findRootTaskById(launcher: DisplayAppLauncher, taskId: Int): RootTaskInfo? {
            return launcher.activityManager.allRootTaskInfos.find {
                if (it.taskId == taskId) {
                    return@find true
                } else {
                    it.childTaskIds.forEach { id: Int ->
                        if (id == taskId) {
                            return@find true
                        }
                    }
                }

                return@find false
            }
        }

        /**
         * Returns early when the launcher is stopped, when the display has no view, or when the
         * package is already recorded for that display. Example: display 7 holds "a", display 9
         * holds "b", and "b" is reported on 7. The entry for 9 is removed, 7 becomes "b", the view
         * is refreshed and its currentPackageName set, and listeners get isAdded = true.
         */
        fun updateDisplayPackage(launcher: DisplayAppLauncher, taskId: Int, componentName: ComponentName, displayId: Int) {
            val displayPackages = launcher.displayPackages

            if (!launcher.started) {
                return
            }

            val view = launcher.getViewByDisplayId(displayId) ?: return
            val oldPackageName = displayPackages[displayId]

            if (oldPackageName == componentName.packageName) {
                return
            }

            // Clears any other display's entry for this package first, so the package is recorded
            // under a single display.
            launcher.removeDisplayPackage(componentName.packageName)

            displayPackages[displayId] = componentName.packageName

            if (view is RefreshableView) {
                view.refresh()
            }

            view.currentPackageName = componentName.packageName

            launcher.notifyListener(view.viewId, componentName.packageName, isAdded = true)
        }
    }
}
