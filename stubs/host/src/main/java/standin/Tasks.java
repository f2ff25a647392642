// Stand-in for the system's activity and activity-task managers, which Robolectric answers with null
// proxies: the root tasks of started activities per display, the task-stack listeners told of each
// change, the running app processes and their observers, and the activity controller told of
// crashes and ANRs. ActivityManagerStandIn and ActivityTaskManagerStandIn hand out its services,
// InstrumentationStandIn tells it of each activity start, InputManagerStandIn of each back key.
package standin;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.IActivityController;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.IProcessObserver;
import android.app.ITaskStackListener;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.view.Display;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class Tasks {
    /** One app's root task: up to R a stack holding the task, from S a root task that is its own leaf. */
    static final class Task {
        final int taskId;
        final int stackId;
        final ComponentName base;
        ComponentName top;
        int displayId;
        int windowingMode;
        int resizeMode = -1;
        boolean visible;
        boolean movedToBack;

        Task(int taskId, int stackId, ComponentName base, int displayId, int windowingMode) {
            this.taskId = taskId;
            this.stackId = stackId;
            this.base = base;
            this.top = base;
            this.displayId = displayId;
            this.windowingMode = windowingMode;
        }
    }

    /** A running app process. */
    static final class Proc {
        final int pid;
        final int uid;
        boolean foreground;

        Proc(int pid, int uid) {
            this.pid = pid;
            this.uid = uid;
        }
    }

    /** All root tasks, front first; each display's tasks keep their order within it. */
    private static final List<Task> tasks = new ArrayList<>();
    private static final List<ITaskStackListener> taskListeners = new ArrayList<>();
    private static final List<IProcessObserver> processObservers = new ArrayList<>();
    private static final Map<String, Proc> processes = new LinkedHashMap<>();
    private static IActivityController controller;
    private static int nextTaskId = 100;
    private static int nextStackId = 1;
    private static int nextPid = 2000;
    private static IActivityManager activityManager;
    private static IActivityTaskManager activityTaskManager;

    private Tasks() {}

    static void reset() {
        tasks.clear();
        taskListeners.clear();
        processObservers.clear();
        processes.clear();
        controller = null;
        nextTaskId = 100;
        nextStackId = 1;
        nextPid = 2000;
    }

    /** The activity manager service; what it does not keep goes to Robolectric's own answer. */
    static synchronized IActivityManager activityManager() {
        if (activityManager == null) {
            Object rest = ReflectionHelpers.createNullProxy(IActivityManager.class);
            activityManager = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> serve(proxy, method, args, rest));
        }
        return activityManager;
    }

    /** The activity-task manager service, as activityManager. */
    static synchronized IActivityTaskManager activityTaskManager() {
        if (activityTaskManager == null) {
            Object rest = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            activityTaskManager = (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> serve(proxy, method, args, rest));
        }
        return activityTaskManager;
    }

    private static Object serve(Object proxy, Method method, Object[] args, Object rest) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "Tasks." + method.getDeclaringClass().getSimpleName();
            }
        }
        synchronized (Tasks.class) {
            switch (method.getName()) {
                case "getAllRootTaskInfos": return rootTaskInfos();
                case "getAllStackInfos": return stackInfos();
                case "getRunningAppProcesses": return runningAppProcesses();
                case "registerTaskStackListener":
                    taskListeners.add((ITaskStackListener) args[0]);
                    return null;
                case "unregisterTaskStackListener":
                    taskListeners.remove(args[0]);
                    return null;
                case "registerProcessObserver":
                    processObservers.add((IProcessObserver) args[0]);
                    return null;
                case "unregisterProcessObserver":
                    processObservers.remove(args[0]);
                    return null;
                case "setActivityController":
                    controller = (IActivityController) args[0];
                    return null;
                case "setFocusedRootTask":
                    focus(find((Integer) args[0], false));
                    return null;
                case "setFocusedStack":
                    focus(find((Integer) args[0], true));
                    return null;
                case "setTaskResizeable": {
                    Task task = find((Integer) args[0], false);
                    if (task != null) task.resizeMode = (Integer) args[1];
                    return null;
                }
                default:
                    // Every call not listed above goes to Robolectric's generated proxy, so it
                    // does none of the system service's work.
                    try {
                        return method.invoke(rest, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        }
    }

    /**
     * An activity start, as Instrumentation hands it over: the component the intent resolves to
     * runs in its package's root task, a new one or the one it has, which moves to the options'
     * launch display (else the caller's) and to the front there.
     */
    static synchronized void activityStarted(Context caller, Intent intent, Bundle options) {
        // A PendingIntent sent without a context starts from the system, on the default display.
        Context who = caller != null ? caller : RuntimeEnvironment.getApplication();
        ResolveInfo resolved = who.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) return;
        ComponentName component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        String packageName = component.getPackageName();
        try {
            if (controller != null && !controller.activityStarting(intent, packageName)) return;
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        ActivityOptions activityOptions = options == null ? null : ActivityOptions.fromBundle(options);
        int displayId = activityOptions == null || activityOptions.getLaunchDisplayId() == Display.INVALID_DISPLAY
                ? who.getDisplayId() : activityOptions.getLaunchDisplayId();
        int windowingMode = activityOptions == null ? 0 : activityOptions.getLaunchWindowingMode();
        // Only the package name picks the task here: intent flags, launch modes and task affinity
        // are not read as the system's activity starter reads them, so another activity of a
        // package always joins that package's existing task.
        Task task = taskOf(packageName);
        if (task == null) {
            int taskId = nextTaskId++;
            task = new Task(taskId, Build.VERSION.SDK_INT <= 29 ? nextStackId++ : taskId, component, displayId, windowingMode);
            tasks.add(0, task);
            if (!processes.containsKey(packageName)) {
                processes.put(packageName, new Proc(nextPid++, uidOf(who, packageName)));
            }
            updateVisibility();
            for (ITaskStackListener listener : listeners()) {
                try {
                    listener.onTaskCreated(task.taskId, component);
                    listener.onTaskMovedToFront(runningTaskInfo(task));
                    // The new activity sets its task description as it starts.
                    listener.onTaskDescriptionChanged(runningTaskInfo(task));
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
            return;
        }
        boolean wasInFront = task.visible && task.displayId == displayId;
        boolean displayChanged = task.displayId != displayId;
        task.displayId = displayId;
        task.top = component;
        task.windowingMode = windowingMode;
        if (displayChanged) {
            for (ITaskStackListener listener : listeners()) {
                try {
                    listener.onTaskDisplayChanged(task.taskId, displayId);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (!wasInFront) toFront(task);
    }

    /** setFocusedRootTask: a task that is not shown comes to the front of its display. */
    private static void focus(Task task) {
        if (task != null && !task.visible) toFront(task);
    }

    private static void toFront(Task task) {
        tasks.remove(task);
        tasks.add(0, task);
        task.movedToBack = false;
        updateVisibility();
        for (ITaskStackListener listener : listeners()) {
            try {
                listener.onTaskMovedToFront(runningTaskInfo(task));
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A back key reached the display: its front activity, the root activity of its task, is
     * finished up to R, and from S (where a root launcher activity is kept) its task moves to the
     * back.
     */
    static synchronized void backPressed(int displayId) {
        int front = indexOfFront(displayId);
        if (front < 0 || !tasks.get(front).visible) return;
        Task task = tasks.get(front);
        if (Build.VERSION.SDK_INT <= 30) {
            remove(task);
            return;
        }
        // From S, any front task is moved to the back here, whatever its root activity. The system
        // does this only for a root launcher activity and finishes other activities.
        tasks.remove(task);
        tasks.add(task);
        task.movedToBack = true;
        updateVisibility();
        for (ITaskStackListener listener : listeners()) {
            try {
                listener.onTaskMovedToBack(runningTaskInfo(task));
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The package is stopped: its tasks are removed and its process dies. */
    static synchronized void forceStop(String packageName) {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.base.getPackageName().equals(packageName)) remove(task);
        }
        Proc proc = processes.remove(packageName);
        if (proc == null) return;
        for (IProcessObserver observer : new ArrayList<>(processObservers)) {
            try {
                observer.onProcessDied(proc.pid, proc.uid);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void remove(Task task) {
        for (ITaskStackListener listener : listeners()) {
            try {
                listener.onTaskRemovalStarted(runningTaskInfo(task));
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
        tasks.remove(task);
        updateVisibility();
        for (ITaskStackListener listener : listeners()) {
            try {
                listener.onTaskRemoved(task.taskId);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Each display shows its front task unless that was moved to the back; processes follow. */
    private static void updateVisibility() {
        Set<Integer> displays = new HashSet<>();
        Set<String> shown = new HashSet<>();
        for (Task task : tasks) {
            // Only one task per display is visible here, whatever its windowing mode. The system
            // can show several at once in split-screen or freeform modes.
            task.visible = displays.add(task.displayId) && !task.movedToBack;
            if (task.visible) shown.add(task.base.getPackageName());
        }
        for (Map.Entry<String, Proc> entry : processes.entrySet()) {
            Proc proc = entry.getValue();
            boolean foreground = shown.contains(entry.getKey());
            if (proc.foreground == foreground) continue;
            proc.foreground = foreground;
            for (IProcessObserver observer : new ArrayList<>(processObservers)) {
                try {
                    observer.onForegroundActivitiesChanged(proc.pid, proc.uid, foreground);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static int indexOfFront(int displayId) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).displayId == displayId) return i;
        }
        return -1;
    }

    private static Task taskOf(String packageName) {
        for (Task task : tasks) {
            if (task.base.getPackageName().equals(packageName)) return task;
        }
        return null;
    }

    private static Task find(int id, boolean byStack) {
        for (Task task : tasks) {
            if ((byStack ? task.stackId : task.taskId) == id) return task;
        }
        return null;
    }

    private static List<ITaskStackListener> listeners() {
        return new ArrayList<>(taskListeners);
    }

    private static int uidOf(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (Exception e) {
            return Process.FIRST_APPLICATION_UID + processes.size();
        }
    }

    private static ActivityManager.RunningTaskInfo runningTaskInfo(Task task) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.taskId = task.taskId;
        info.displayId = task.displayId;
        info.baseActivity = task.base;
        info.realActivity = task.base;
        info.topActivity = task.top;
        if (Build.VERSION.SDK_INT >= 31) {
            info.isVisible = task.visible;
        } else {
            info.stackId = task.stackId;
        }
        return info;
    }

    /** API 31 and up. */
    private static List<ActivityTaskManager.RootTaskInfo> rootTaskInfos() {
        List<ActivityTaskManager.RootTaskInfo> infos = new ArrayList<>();
        for (Task task : tasks) {
            ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
            info.taskId = task.taskId;
            info.displayId = task.displayId;
            info.baseActivity = task.base;
            info.realActivity = task.base;
            info.topActivity = task.top;
            info.isVisible = task.visible;
            info.visible = task.visible;
            info.childTaskIds = new int[] {task.taskId};
            info.childTaskNames = new String[] {task.base.flattenToString()};
            info.position = positionOf(task);
            infos.add(info);
        }
        return infos;
    }

    /** API 29-30. */
    private static List<ActivityManager.StackInfo> stackInfos() {
        List<ActivityManager.StackInfo> infos = new ArrayList<>();
        for (Task task : tasks) {
            ActivityManager.StackInfo info = new ActivityManager.StackInfo();
            info.stackId = task.stackId;
            info.taskIds = new int[] {task.taskId};
            info.topActivity = task.top;
            info.displayId = task.displayId;
            info.visible = task.visible;
            infos.add(info);
        }
        return infos;
    }

    /** The task's place on its display, 0 at the bottom. */
    private static int positionOf(Task task) {
        int below = 0;
        for (int i = tasks.indexOf(task) + 1; i < tasks.size(); i++) {
            if (tasks.get(i).displayId == task.displayId) below++;
        }
        return below;
    }

    private static List<ActivityManager.RunningAppProcessInfo> runningAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> infos = new ArrayList<>();
        for (Map.Entry<String, Proc> entry : processes.entrySet()) {
            // Only processName and pid are filled in; uid and importance keep the constructor's
            // defaults. The system's list gives each process its own uid and importance.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = entry.getKey();
            info.pid = entry.getValue().pid;
            infos.add(info);
        }
        return infos;
    }

    // Set-up methods for the start script and the tests.

    /**
     * The root tasks, front first: taskId, displayId, packageName, visible, windowingMode (as
     * launched) and resizeMode (as last set, -1 before).
     */
    public static synchronized Object list(Map<String, Object> args) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Task task : tasks) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("taskId", task.taskId);
            entry.put("displayId", task.displayId);
            entry.put("packageName", task.top.getPackageName());
            entry.put("visible", task.visible);
            entry.put("windowingMode", task.windowingMode);
            entry.put("resizeMode", task.resizeMode);
            list.add(entry);
        }
        return list;
    }

    /**
     * The app "packageName" crashes: the activity controller, if one is set, is told, and the
     * process dies with its tasks.
     */
    public static synchronized Object crash(Map<String, Object> args) {
        String packageName = (String) args.get("packageName");
        Proc proc = running(packageName);
        if (controller != null) {
            try {
                // The exception name and message are fixed, and the stack trace is an empty
                // string. The system passes the crash's own values.
                controller.appCrashed(packageName, proc.pid, "java.lang.RuntimeException",
                        "java.lang.RuntimeException: crash of " + packageName, System.currentTimeMillis(), "");
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
        forceStop(packageName);
        return null;
    }

    /**
     * The app "packageName" does not respond: the activity controller answers 1 (keep waiting), 0
     * (show the dialog) or -1 (kill it, done here). Returns the answer, or null without a
     * controller.
     */
    public static synchronized Object anr(Map<String, Object> args) {
        String packageName = (String) args.get("packageName");
        Proc proc = running(packageName);
        if (controller == null) return null;
        int answer;
        try {
            answer = controller.appNotResponding(packageName, proc.pid, "Input dispatching timed out");
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        // Only -1 has an effect here. An answer of 0 shows no dialog, and an answer of 1 starts no
        // further wait, unlike the system.
        if (answer < 0) forceStop(packageName);
        return answer;
    }

    private static Proc running(String packageName) {
        Proc proc = processes.get(packageName);
        if (proc == null) throw new IllegalArgumentException("no running process " + packageName);
        return proc;
    }
}
