/*
 * Callbacks are added under the queue's own lock and are run only by dispatchCompletion once the
 * task's done flag is set; CompletionSource.setException calls it right after settling the task.
 */
package tasks;

import java.util.ArrayDeque;

/** Completion callbacks of one task, run once the task is done. */
public final class CompletionQueue {
    private final ArrayDeque<CallbackRunnable> queue = new ArrayDeque<>();

    public void execute(CallbackRunnable callback) {
        synchronized (queue) {
            queue.add(callback);
        }
    }

    public void dispatchCompletion(TaskImpl task) {
        synchronized (task.lock) {
            if (!task.done) {
                return;
            }
        }
        // Each callback runs outside the queue lock, and one added while draining still runs,
        // since the loop stops only at an empty poll.
        while (true) {
            CallbackRunnable next;
            synchronized (queue) {
                next = queue.poll();
            }
            if (next == null) {
                return;
            }
            next.run();
        }
    }
}
