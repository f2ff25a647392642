package tasks;

import execution.Executor;
import holders.ResultHolder;

/** A completion callback that, when run, hands its holder to its executor. */
public final class CallbackRunnable implements Runnable {
    public final Executor executor;
    public final ResultHolder callback;

    public CallbackRunnable(Executor executor, ResultHolder callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void run() {
        executor.execute(callback);
    }
}
