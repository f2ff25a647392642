package taskapi;

import java.util.HashMap;
import java.util.Map;

import app.connection.ClientConnection;

/** The connection a call runs against, and the listener registrations made through it. */
public final class CallContext {
    public final ClientConnection connection;
    public final Map<ListenerKey, RegistrationHolder> registrations = new HashMap<>();

    public CallContext(ClientConnection connection) {
        this.connection = connection;
    }
}
