/*
 * Deferred call into TaskStackObserver for one task and component of a DisplayAppLauncher: kind 0
 * runs notifyTaskChanged, and any other kind runs restoreFocus. The task info and component
 * references are captured at construction and passed unchanged when the runnable runs.
 */
package app.display2;

import android.app.ActivityManager;
import android.content.ComponentName;

public final class TaskRunnable implements Runnable {
    public final DisplayAppLauncher manager;
    public final ActivityManager.RunningTaskInfo taskInfo;
    public final ComponentName componentName;
    public final int kind;

    public TaskRunnable(DisplayAppLauncher manager, ActivityManager.RunningTaskInfo taskInfo, ComponentName componentName,int kind) {
        this.kind = kind;
        this.manager = manager;
        this.taskInfo = taskInfo;
        this.componentName = componentName;
    }

    @Override
    public final void run() {
        switch(kind){
            case 0:{
                TaskStackObserver.notifyTaskChanged(this.manager, this.taskInfo, this.componentName);
                return;
            }
            default:{
                TaskStackObserver.restoreFocus(this.manager, this.taskInfo, this.componentName);
                return;
            }
        }
    }
}
