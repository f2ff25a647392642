package taskapi;

/** Filter of the features a call may need. */
public final class FeatureFilter {
}
