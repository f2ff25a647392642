// Compile-only stand-in for the framework class android.app.TaskInfo: stackId exists only up to API 30 (Q, R), isVisible from API 31 (S).
package android.app;

import android.content.ComponentName;

public class TaskInfo {
    public int taskId;
    /** API 29-30 only. */
    public int stackId;
    public int displayId;
    public ComponentName baseActivity;
    public ComponentName topActivity;
    public ComponentName origActivity;
    public ComponentName realActivity;
    /** API 31 and up. */
    public boolean isVisible;

    TaskInfo() { throw new RuntimeException("Stub!"); }
}
