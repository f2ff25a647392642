package execution;

/** Runs the runnables given to it. */
public interface Executor {
    void execute(Runnable command);
}
