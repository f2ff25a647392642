package app.display

import android.app.ActivityTaskManager.RootTaskInfo
import android.content.ComponentName
import app.display2.TaskStackObserver
import app.view.AppViewRegistry

/**
 * Records, on the main thread, the package of a task that was created in a root task; kind 1
 * (the only one built) is T's TaskStackObserver with its DisplayAppLauncher.
 */
class RootTaskRunnable(
    val launcher: AppViewRegistry,
    val taskId: Int,
    val componentName: ComponentName,
    val rootTaskInfo: RootTaskInfo,
    val kind: Int
) : Runnable {
    override fun run() {
        TaskStackObserver.notifyRootTaskCreated(
            launcher as app.display2.DisplayAppLauncher,
            taskId,
            componentName,
            rootTaskInfo
        )
    }
}
