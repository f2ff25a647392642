package remote;

/**
 * A remote call: features are the Feature[] it needs (on the delegate, the RemoteOperation to
 * run), autoResolve whether missing features are resolved for it.
 */
public final class RemoteMethod {
    public final Object features;
    public final boolean autoResolve;
    public final Object delegate;

    public RemoteMethod(Object features, boolean autoResolve, Object delegate) {
        this.features = features;
        this.autoResolve = autoResolve;
        this.delegate = delegate;
    }
}
