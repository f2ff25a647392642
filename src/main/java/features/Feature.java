package features;

/** A feature of the remote service that a call may need. */
public final class Feature {
}
