package app.connection;

import com.google.android.gms.common.api.Status;

/** A call that failed with the given status. */
public class StatusException extends Exception {
    public final Status status;

    public StatusException(Status status) {
        super(status.a + ": " + status.b);
        this.status = status;
    }
}
