package taskapi;

/** A fragment that passes its lifecycle on to registered callbacks. */
public interface LifecycleFragment {
}
