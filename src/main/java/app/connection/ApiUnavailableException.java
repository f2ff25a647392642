package app.connection;

import com.google.android.gms.common.api.Status;

/** A call that failed with a status carrying a resolution (Status.c). */
public class ApiUnavailableException extends StatusException {
    public ApiUnavailableException(Status status) {
        super(status);
    }
}
