package tasks;

/** Settles its task once, then dispatches the task's completion. */
public final class CompletionSource {
    public final TaskImpl task = new TaskImpl();

    public void setException(Exception e) {
        synchronized (task.lock) {
            if (task.done) {
                return;
            }
            task.done = true;
            task.exception = e;
        }
        task.dispatcher.dispatchCompletion(task);
    }
}
