/*
 * ApiCallTask that runs one RemoteMethod's operation against a client connection and completes a
 * CompletionSource. The method supplies the auto-resolve flag and the required features, while the
 * operation itself is reached through the method's delegate, whose features field holds a
 * RemoteOperation. Failures become exceptions on the completion source; a Status with a non-null c
 * becomes ApiUnavailableException, and any other Status becomes StatusException. notifyResult
 * records the outcome in a map carried by the result holder and schedules the completion callback.
 */
package taskapi;

import android.os.DeadObjectException;
import android.os.RemoteException;

import app.connection.ApiUnavailableException;
import app.connection.ClientConnection;
import app.connection.StatusException;

import com.google.android.gms.common.api.Status;

import java.util.Map;

import execution.Executor;
import features.Feature;
import holders.ResultHolder;
import remote.RemoteMethod;
import tasks.CallbackRunnable;
import tasks.CompletionSource;
import tasks.TaskExecutors;
import tasks.TaskImpl;

public final class RemoteMethodTask extends ApiCallTask {
    public final RemoteMethod method;
    public final CompletionSource completionSource;
    public final FeatureFilter filter;


    public RemoteMethodTask(int kind, RemoteMethod method, CompletionSource completionSource, FeatureFilter filter) {
        super(kind);
        this.completionSource = completionSource;
        this.method = method;
        this.filter = filter;
        // Construction fails for kind 2 when the method auto-resolves, so the mismatch surfaces
        // before any execution.
        if (kind == 2 && method.autoResolve) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final boolean isAutoResolving(CallContext callContext) {
        return this.method.autoResolve;
    }

    @Override
    public final Feature[] getRequiredFeatures(CallContext callContext) {
        return (Feature[])this.method.features;
    }

    @Override
    public final void failWithStatus(Status status) {
        Object value;
        // Throws NullPointerException here when no filter was given, before any exception is set.
        this.filter.getClass();
        if (status.c != null) {
            value = new ApiUnavailableException(status);
        } else {
            value = new StatusException(status);
        }
        this.completionSource.setException((Exception)value);
    }

    @Override
    public final void failWithException(Exception e) {
        this.completionSource.setException(e);
    }

    @Override
    public final void execute(CallContext callContext) throws DeadObjectException {
        CompletionSource cs = this.completionSource;
        try {
            // The operation comes from the delegate's features field, whereas getRequiredFeatures
            // reads features from this method directly.
            RemoteOperation delegate = (RemoteOperation)((RemoteMethod)this.method.delegate).features;
            ClientConnection connection = callContext.connection;
            delegate.accept(connection, cs);
        } catch (DeadObjectException dead) {
            // A dead connection is rethrown without setting anything on the completion source, so
            // the task stays incomplete on this path.
            throw dead;
        } catch (RemoteException remote) {
            this.failWithStatus(ApiCallTask.toStatus(remote));
        } catch (RuntimeException runtime) {
            cs.setException((Exception)runtime);
        }
    }

    @Override
    public final void notifyResult(ResultHolder result, boolean success) {
        Boolean boxed = success;
        Map map = (Map)result.payload;
        CompletionSource cs = this.completionSource;
        // The result map links each completion source to its success flag; for example, a
        // successful call stores cs mapped to true before the callback is scheduled.
        map.put((Object)cs, (Object)boxed);
        TaskImpl task = cs.task;
        ResultHolder holder = new ResultHolder(4, (Object)result, (Object)cs);
        task.getClass();
        Executor exec = TaskExecutors.executor;
        CallbackRunnable runnable = new CallbackRunnable(exec, holder);
        // The callback runs on the task's dispatcher as a CallbackRunnable over
        // TaskExecutors.executor; waiters are notified only after it has been handed off.
        task.dispatcher.execute(runnable);
        task.notifyWaiters();
    }
}
