package listener;

/** A registered listener and the key it is registered under; both are cleared on removal. */
public final class ListenerPair {
    public Object listener;
    public Object key;

    public ListenerPair(Object listener, Object key) {
        this.listener = listener;
        this.key = key;
    }
}
