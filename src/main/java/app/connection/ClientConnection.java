package app.connection;

/** The connected client that remote operations run against. */
public interface ClientConnection {
}
