package taskapi;

/** The remote operations that register a listener and unregister it again. */
public final class NetworkStateAction {
    public final RemoteOperation consumer;
    public final RemoteOperation unregisterConsumer;

    public NetworkStateAction(RemoteOperation consumer, RemoteOperation unregisterConsumer) {
        this.consumer = consumer;
        this.unregisterConsumer = unregisterConsumer;
    }
}
