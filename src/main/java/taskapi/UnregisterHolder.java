package taskapi;

/** Holds the NetworkStateAction that unregisters a listener. */
public final class UnregisterHolder {
    public final Object unregisterPayload;

    public UnregisterHolder(Object unregisterPayload) {
        this.unregisterPayload = unregisterPayload;
    }
}
