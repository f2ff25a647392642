/*
 * Turns system task stack events into DisplayAppLauncher updates. Each callback gathers stack or
 * task details where it is called, then posts the launcher changes with runOnUiThread, so
 * displayPackages and pendingLaunches are changed on the UI thread. Every callback that posts work
 * casts launcher.context to Activity, so the launcher must be built with an Activity context.
 */
package app.tethering

import android.app.Activity
import android.app.ActivityManager
import android.app.TaskStackListener
import android.content.ComponentName
import actions.ClearRunnable
import android.content.pm.ActivityInfo

class TaskStackMonitor(val launcher: DisplayAppLauncher) : TaskStackListener() {

    /**
     * A new task whose stack can be found is forced resizeable before its package is recorded for
     * the stack's display; tasks with no component or no stack are ignored.
     */
    override fun onTaskCreated(taskId: Int, componentName: ComponentName?) {
        super.onTaskCreated(taskId, componentName)
        if (componentName == null) {
            return
        }
        val stackInfo = launcher.findStackByTaskId(taskId) ?: return

        launcher.activityTaskManager.setTaskResizeable(taskId, ActivityInfo.RESIZE_MODE_FORCE_RESIZEABLE)
        val context = launcher.context as Activity
        context.runOnUiThread {
            DisplayAppLauncher.setDisplayPackage(launcher, stackInfo.stackId, componentName, stackInfo.displayId)
        }
    }

    override fun onTaskMovedToFront(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskMovedToFront(taskInfo)
        if (taskInfo == null) {
            return
        }

        // The component falls back from top to base to original to real activity; if all are null,
        // the event is ignored.
        val component = taskInfo.topActivity ?: taskInfo.baseActivity ?: taskInfo.origActivity ?: taskInfo.realActivity
            ?: return
        val context = launcher.context as Activity
        context.runOnUiThread {
            DisplayAppLauncher.setDisplayPackage(launcher, taskInfo.stackId, component, taskInfo.displayId)
        }
    }

    override fun onTaskDescriptionChanged(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskDescriptionChanged(taskInfo)
        if (taskInfo == null) {
            return
        }

        val taskId = taskInfo.taskId
        val component = taskInfo.topActivity
            ?: taskInfo.baseActivity
            ?: taskInfo.origActivity
            ?: taskInfo.realActivity
            ?: return
        // Only visible stacks count. Once posted, the pending entry for the display is removed
        // whether or not it matches, so only the first such event after a launch can trigger the
        // focus.
        val stackInfo = launcher.findStackByTaskId(taskId)
        if (stackInfo == null || !stackInfo.visible) {
            return
        }

        val context = launcher.context as Activity
        context.runOnUiThread {
            // Focus the stack once the app launched on this display shows up
            val pendingPackage = launcher.pendingLaunches.remove(taskInfo.displayId)
            if (pendingPackage != null && pendingPackage == component.packageName) {
                launcher.activityTaskManager.setFocusedStack(stackInfo.stackId)
            }
        }
    }

    override fun onTaskRemovalStarted(taskInfo: ActivityManager.RunningTaskInfo?) {
        super.onTaskRemovalStarted(taskInfo)
        if (taskInfo == null) {
            return
        }

        // Looks for another stack on the same display: the first visible one becomes the recorded
        // package and ends the search. If only hidden stacks remain, nothing is posted. If no
        // other stack exists, ClearRunnable is posted for the display.
        val displayId = taskInfo.displayId
        val stackId = taskInfo.stackId
        var otherStackFound = false

        for (stackInfo in launcher.activityManager.allStackInfos) {
            if (stackInfo.displayId != displayId || stackInfo.stackId == stackId) {
                continue
            }

            if (!stackInfo.visible) {
                otherStackFound = true
                continue
            }

            val context = launcher.context as Activity
            context.runOnUiThread {
                DisplayAppLauncher.setDisplayPackage(launcher, stackInfo.stackId, stackInfo.topActivity, displayId)
            }
            otherStackFound = true
            break
        }

        if (!otherStackFound) {
            val context = launcher.context as Activity
            context.runOnUiThread(ClearRunnable(displayId, 3, launcher))
        }
    }
}
