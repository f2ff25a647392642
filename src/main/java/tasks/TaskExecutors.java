package tasks;

import android.os.Handler;
import android.os.Looper;

import execution.Executor;

/** Executors for task callbacks. */
public final class TaskExecutors {
    /** Runs callbacks on the main thread. */
    public static final Executor executor = new Handler(Looper.getMainLooper())::post;

    private TaskExecutors() {
    }
}
