package taskapi;

import android.os.RemoteException;

import app.connection.ClientConnection;
import tasks.CompletionSource;

/** Work done on the client connection that settles the given completion source. */
public interface RemoteOperation {
    void accept(ClientConnection connection, CompletionSource source) throws RemoteException;
}
