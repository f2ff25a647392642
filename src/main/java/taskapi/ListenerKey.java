package taskapi;

/** Identifies one listener registration; keys compare by identity. */
public final class ListenerKey {
}
