/*
 * Turns system task stack events into updates of LauncherTaskManager's per-display package
 * records. Each callback resolves a component from the top, base, original or real activity and
 * posts the work to the launcher's UI thread. There, updateDisplayPackage, focusTaskOnDisplay or a
 * removal from displayPackages runs. Every posted update casts the launcher's context to Activity,
 * so that context must be an Activity.
 */
package app.display

import android.app.Activity
import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityTaskManager.RootTaskInfo
import android.app.TaskStackListener
import android.content.ComponentName
import android.content.pm.ActivityInfo

class TaskStackWatcher(val launcher: LauncherTaskManager) : TaskStackListener() {

    override fun onTaskCreated(taskId: Int, name: ComponentName?) {
        super.onTaskCreated(taskId, name)
        if (name == null) return
        // Tasks with no component, or with no root task found, are ignored.
        val info = LauncherTaskManager.findRootTaskForTask(launcher, taskId) ?: return
        // The new task is made force-resizeable before its package is recorded.
        launcher.activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
        (launcher.context as Activity).runOnUiThread { updateTaskPackage(launcher, taskId, name, info) }
    }

    override fun onTaskDescriptionChanged(info: RunningTaskInfo?) {
        super.onTaskDescriptionChanged(info)
        if (info == null) return
        val activity = info.topActivity
            ?: info.baseActivity
            ?: info.origActivity
            ?: info.realActivity
            ?: return
        // Only visible tasks update the display record; description changes of hidden tasks are
        // dropped.
        if (info.isVisible) {
            (launcher.context as Activity).runOnUiThread {
                updateRunningTaskPackage(launcher, info, activity)
            }
        }
    }

    override fun onTaskMovedToBack(info: RunningTaskInfo?) {
        super.onTaskMovedToBack(info)
        if (info == null) return
        val displayId = info.displayId
        // After a task goes to back, the first visible root task left on the same display is
        // recorded; if that root task resolves no activity, the whole handler returns without an
        // update.
        for (rootInfo in launcher.activityManager.allRootTaskInfos) {
            if (rootInfo.displayId != displayId) continue
            if (!rootInfo.visible) continue
            val activity = rootInfo.topActivity
                ?: rootInfo.baseActivity
                ?: rootInfo.origActivity
                ?: rootInfo.realActivity
                ?: return
            (launcher.context as Activity).runOnUiThread {
                updateRootTaskPackage(launcher, rootInfo, activity)
            }
            break
        }
    }

    override fun onTaskMovedToFront(info: RunningTaskInfo?) {
        super.onTaskMovedToFront(info)
        if (info == null) return
        val activity = info.topActivity
            ?: info.baseActivity
            ?: info.origActivity
            ?: info.realActivity
            ?: return
        (launcher.context as Activity).runOnUiThread {
            focusTaskOnDisplay(launcher, info, activity)
        }
    }

    override fun onTaskRemovalStarted(info: RunningTaskInfo?) {
        super.onTaskRemovalStarted(info)
        if (info == null) return
        val displayId = info.displayId
        val taskId = info.taskId
        // The handler returns as soon as another root task is found on the display, so the record
        // is cleared only when no root task other than the removed one remains there.
        for (rootInfo in launcher.activityManager.allRootTaskInfos) {
            if (rootInfo.displayId != displayId) continue
            if (rootInfo.taskId == taskId) continue
            return
        }
        // no other task is left on the display
        (launcher.context as Activity).runOnUiThread {
            launcher.displayPackages.remove(displayId)
        }
    }

    companion object {
        /**
         * The three update wrappers differ only in which task info supplies the task id and
         * display id for updateDisplayPackage.
         */
        fun updateTaskPackage(launcher: LauncherTaskManager, taskId: Int, name: ComponentName, info: RootTaskInfo) {
            LauncherTaskManager.updateDisplayPackage(launcher, taskId, name, info.displayId)
        }

        fun updateRootTaskPackage(launcher: LauncherTaskManager, info: RootTaskInfo, name: ComponentName) {
            LauncherTaskManager.updateDisplayPackage(launcher, info.taskId, name, info.displayId)
        }

        fun updateRunningTaskPackage(launcher: LauncherTaskManager, info: RunningTaskInfo, name: ComponentName) {
            LauncherTaskManager.updateDisplayPackage(launcher, info.taskId, name, info.displayId)
        }

        fun focusTaskOnDisplay(launcher: LauncherTaskManager, info: RunningTaskInfo, name: ComponentName) {
            // The pending entry is removed for the display whatever package comes to front.
            // Example: after "b" is launched on display 3, "b" coming to front there gets focus;
            // if "c" comes to front first, the entry is dropped and "b" is not focused later.
            val pkg = launcher.launchDisplayPackages.remove(info.displayId)
            if (pkg != null && pkg == name.packageName) {
                launcher.activityTaskManager.setFocusedRootTask(info.taskId)
            }
        }
    }
}
