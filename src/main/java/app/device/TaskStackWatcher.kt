/*
 * Listens to system task-stack events for DisplayAppLauncher and turns them into per-display
 * package updates, focus changes and display clears. Each callback first looks up the task's stack
 * or top activity. It then moves the work onto the launcher activity's UI thread, where the
 * companion helpers call DisplayAppLauncher.updateDisplayPackage or consume pendingLaunches.
 * manager.context must be an Activity, because every callback casts it to reach runOnUiThread.
 */
package app.device

import android.app.Activity
import android.app.ActivityManager
import android.app.TaskStackListener
import android.content.ComponentName
import actions.ClearRunnable
import android.content.pm.ActivityInfo
import tasks.FocusRunnable

internal class TaskStackWatcher(
    private val manager: DisplayAppLauncher,
) : TaskStackListener() {

    /**
     * The new task is forced resizeable before the update is posted. A task with no component, or
     * with no stack found by findStackByTask, is ignored.
     */
    override fun onTaskCreated(taskId: Int, component: ComponentName?) {
        super.onTaskCreated(taskId, component)
        component ?: return
        val stack = manager.findStackByTask(taskId) ?: return
        manager.activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
        (manager.context as Activity).runOnUiThread {
            dispatchStackUpdate(manager, taskId, component, stack)
        }
    }

    override fun onTaskDescriptionChanged(info: ActivityManager.RunningTaskInfo?) {
        super.onTaskDescriptionChanged(info)
        // The first non-null of top, base, original and real activity names the task's app. Tasks
        // in invisible stacks are skipped.
        info ?: return
        val taskId: Int = info.taskId
        val activity = info.topActivity
            ?: info.baseActivity
            ?: info.origActivity
            ?: info.realActivity
            ?: return
        val stack = manager.findStackByTask(taskId) ?: return
        if (!stack.visible) return
        (manager.context as Activity).runOnUiThread {
            refocusStackForPackage(manager, info, activity, stack)
        }
    }

    override fun onTaskMovedToFront(info: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToFront(info)
        // Resolves the activity in the same way as above, without a stack lookup, and leaves the
        // rest to FocusRunnable.
        info ?: return
        val activity = info.topActivity
            ?: info.baseActivity
            ?: info.origActivity
            ?: info.realActivity
            ?: return
        (manager.context as Activity).runOnUiThread(
            FocusRunnable(manager, info, activity, 4)
        )
    }

    override fun onTaskRemovalStarted(info: ActivityManager.RunningTaskInfo?) {
        super.onTaskRemovalStarted(info)
        info ?: return
        val displayId: Int = info.displayId
        val stackId: Int = info.stackId
        // Hand the display over to another visible stack on it; clear it if no other stack exists
        var otherStackFound = false
        // Example: stack 5 on display 2 is being removed, and stacks 7 (hidden) and 9 (visible,
        // with a top activity) share that display. Stack 7 only marks another stack as present,
        // while stack 9's top activity is recorded for display 2 and the loop stops. With only
        // stack 7 present, the display is neither updated nor cleared.
        for (sibling in manager.activityManager.getAllStackInfos()) {
            if (sibling.displayId != displayId || sibling.stackId == stackId) continue
            if (!sibling.visible || sibling.topActivity == null) {
                otherStackFound = true
                continue
            }
            (manager.context as Activity).runOnUiThread {
                dispatchTopActivity(manager, sibling, displayId)
            }
            otherStackFound = true
            break
        }
        if (!otherStackFound) {
            (manager.context as Activity).runOnUiThread(
                ClearRunnable(displayId, 2, manager)
            )
        }
    }

    companion object {

        /**
         * Records the component for the task's own display.
         */
        fun dispatchTaskUpdate(
            manager: DisplayAppLauncher,
            info: ActivityManager.RunningTaskInfo,
            component: ComponentName,
        ) {
            DisplayAppLauncher.updateDisplayPackage(
                manager, info.taskId, component, info.displayId
            )
        }

        fun dispatchStackUpdate(
            manager: DisplayAppLauncher,
            taskId: Int,
            component: ComponentName,
            stack: ActivityManager.StackInfo,
        ) {
            DisplayAppLauncher.updateDisplayPackage(
                manager, taskId, component, stack.displayId
            )
        }

        /**
         * The pending entry for the task's display is removed whether or not it matches, so a
         * change for another package consumes it. The stack is focused only when the pending
         * package equals the component's package.
         */
        fun refocusStackForPackage(
            manager: DisplayAppLauncher,
            info: ActivityManager.RunningTaskInfo,
            component: ComponentName,
            stack: ActivityManager.StackInfo,
        ) {
            val entry = manager.pendingLaunches.remove(info.displayId)
                ?: return
            if (entry != component.getPackageName()) return
            manager.activityTaskManager.setFocusedStack(stack.stackId)
        }

        /**
         * Passes the sibling's stack id in the task id position. updateDisplayPackage decides by
         * displayId and the component's package.
         */
        fun dispatchTopActivity(
            manager: DisplayAppLauncher,
            sibling: ActivityManager.StackInfo,
            displayId: Int,
        ) {
            DisplayAppLauncher.updateDisplayPackage(
                manager, sibling.stackId, sibling.topActivity, displayId
            )
        }
    }
}
