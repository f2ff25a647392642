/*
 * Receives system task stack callbacks and turns them into updates of DisplayAppLauncher's
 * per-display package records. Apart from the resize call on task creation, the work is handed to
 * the main thread through the context's handler or runOnUiThread rather than done in the callback.
 * Each handler resolves a component from the first non-null of the top, base, original and real
 * activity, and returns when none is set. The companion functions forward to
 * DisplayAppLauncher.updateDisplayPackage, except restoreFocus, which consumes a pending launch
 * entry and may focus the arriving task.
 */
package app.display2

import android.app.Activity
import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityTaskManager.RootTaskInfo
import android.app.TaskStackListener
import android.content.ComponentName
import app.display.RootTaskRunnable
import tasks.FocusRunnable
import actions.ClearRunnable
import android.content.pm.ActivityInfo

class TaskStackObserver(val controller: DisplayAppLauncher) : TaskStackListener() {
    override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
        super.onTaskCreated(taskId, componentName)

        if (componentName == null) {
            return
        }

        // Tasks that cannot be resolved to a root task are ignored. For the rest, the task is made
        // force-resizeable immediately, and the remaining work is posted.
        val taskInfo = DisplayAppLauncher.findRootTaskById(controller, taskId) ?: return

        controller.taskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)

        controller.context.mainThreadHandler.post(
            RootTaskRunnable(
                controller,
                taskId,
                componentName,
                taskInfo,
                1
            )
        )
    }

    override fun onTaskDescriptionChanged(taskInfo: RunningTaskInfo?) {
        super.onTaskDescriptionChanged(taskInfo)

        if (taskInfo == null) {
            return
        }

        val componentName = taskInfo.topActivity
            ?: taskInfo.baseActivity
            ?: taskInfo.origActivity
            ?: taskInfo.realActivity ?: return

        // Hidden tasks are skipped, so a description change in a background task never changes a
        // display's recorded package.
        if (!taskInfo.isVisible) {
            return
        }

        (controller.context as Activity).runOnUiThread(
            TaskRunnable(
                controller,
                taskInfo,
                componentName,
                1
            )
        )
    }

    override fun onTaskMovedToBack(taskInfo: RunningTaskInfo?) {
        super.onTaskMovedToBack(taskInfo)

        if (taskInfo == null) {
            return
        }

        val displayId = taskInfo.displayId
        // After a task moves back, the first visible root task left on the same display supplies
        // the component to report. If no visible root task remains there, nothing is posted.
        val rootTaskInfo = controller.activityManager.allRootTaskInfos
            .firstOrNull { rootTaskInfo -> rootTaskInfo.displayId == displayId && rootTaskInfo.visible } ?: return
        val componentName = rootTaskInfo.topActivity
            ?: rootTaskInfo.baseActivity
            ?: rootTaskInfo.origActivity
            ?: rootTaskInfo.realActivity ?: return

        controller.context.mainThreadHandler.post(
            FocusRunnable(
                controller,
                rootTaskInfo,
                componentName,
                6
            )
        )
    }

    override fun onTaskMovedToFront(taskInfo: RunningTaskInfo?) {
        super.onTaskMovedToFront(taskInfo)

        if (taskInfo == null) {
            return
        }

        val componentName = taskInfo.topActivity
            ?: taskInfo.baseActivity
            ?: taskInfo.origActivity
            ?: taskInfo.realActivity ?: return

        // Unlike description changes, a move to the front is reported whether or not the task is
        // visible.
        controller.context.mainThreadHandler.post(
            TaskRunnable(
                controller,
                taskInfo,
                componentName,
                0
            )
        )
    }

    override fun onTaskRemovalStarted(taskInfo: RunningTaskInfo?) {
        super.onTaskRemovalStarted(taskInfo)

        if (taskInfo == null) {
            return
        }

        val displayId = taskInfo.displayId
        val taskId = taskInfo.taskId

        // The removed task is excluded by id because it can still be listed. ClearRunnable is
        // posted only when no other root task remains on that display.
        val otherTaskInfo = controller.activityManager.allRootTaskInfos
            .firstOrNull { rootTaskInfo -> rootTaskInfo.displayId == displayId && rootTaskInfo.taskId != taskId }

        if (otherTaskInfo == null) {
            controller.context.mainThreadHandler.post(
                ClearRunnable(displayId, 5, controller)
            )
        }
    }

    companion object {
        fun notifyRootTaskCreated(launcher: DisplayAppLauncher, taskId: Int, name: ComponentName, taskInfo: RootTaskInfo) {
            DisplayAppLauncher.updateDisplayPackage(launcher, taskId, name, taskInfo.displayId)
        }

        @JvmStatic
        fun notifyTaskChanged(launcher: DisplayAppLauncher, taskInfo: RunningTaskInfo, componentName: ComponentName) {
            DisplayAppLauncher.updateDisplayPackage(launcher, taskInfo.taskId, componentName, taskInfo.displayId)
        }

        fun notifyRootTaskChanged(launcher: DisplayAppLauncher, taskInfo: RootTaskInfo, componentName: ComponentName) {
            DisplayAppLauncher.updateDisplayPackage(launcher, taskInfo.taskId, componentName, taskInfo.displayId)
        }

        @JvmStatic
        fun restoreFocus(launcher: DisplayAppLauncher, taskInfo: RunningTaskInfo, componentName: ComponentName) {
            // The pending entry for the display is removed in every case, so a mismatch also
            // discards it. Example: pending {3: "a"}. If a task of "a" arrives on display 3, the
            // entry is removed and that task is focused; if "b" arrives, the entry is removed and
            // nothing is focused.
            val pendingPackageName = launcher.pendingLaunchPackages.remove(taskInfo.displayId)

            if (pendingPackageName == componentName.packageName) {
                launcher.taskManager.setFocusedRootTask(taskInfo.taskId)
            }
        }
    }
}
