package taskapi;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import features.Feature;
import holders.ResultHolder;

/**
 * One call of the task API against a client connection; subclasses settle their completion source
 * with the outcome.
 */
public abstract class ApiCallTask {
    /** Status code of a call that failed with a RemoteException. */
    public static final int REMOTE_EXCEPTION = 19;

    public final int type;

    public ApiCallTask(int type) {
        this.type = type;
    }

    public abstract boolean isAutoResolving(CallContext callContext);

    public abstract Feature[] getRequiredFeatures(CallContext callContext);

    public abstract void failWithStatus(Status status);

    public abstract void failWithException(Exception e);

    public abstract void execute(CallContext callContext) throws DeadObjectException;

    public abstract void notifyResult(ResultHolder result, boolean success);

    /** The status that reports a failed remote call. */
    public static Status toStatus(RemoteException e) {
        return new Status(REMOTE_EXCEPTION, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(), null);
    }
}
