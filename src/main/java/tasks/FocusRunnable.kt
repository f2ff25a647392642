package tasks

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.content.ComponentName
import app.view.AppViewRegistry

/**
 * Records, on the main thread, the package of a task that came to the front of its display; kind
 * picks the level (4 Q with a running task, 6 T with a root task).
 */
class FocusRunnable(
    val launcher: AppViewRegistry,
    val taskInfo: Any,
    val componentName: ComponentName,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            4 -> app.device.TaskStackWatcher.dispatchTaskUpdate(
                launcher as app.device.DisplayAppLauncher,
                taskInfo as ActivityManager.RunningTaskInfo,
                componentName
            )
            else -> app.display2.TaskStackObserver.notifyRootTaskChanged(
                launcher as app.display2.DisplayAppLauncher,
                taskInfo as ActivityTaskManager.RootTaskInfo,
                componentName
            )
        }
    }
}
