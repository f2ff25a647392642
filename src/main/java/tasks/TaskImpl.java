package tasks;

/** A task's state; done, result and exception change only under lock. */
public final class TaskImpl {
    public final Object lock = new Object();
    public final CompletionQueue dispatcher = new CompletionQueue();
    public boolean done;
    public Object result;
    public Exception exception;

    /** Runs the queued completion callbacks if the task is done. */
    public void notifyWaiters() {
        dispatcher.dispatchCompletion(this);
    }
}
