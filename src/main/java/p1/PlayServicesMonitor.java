package p1;

/** Monitor of the Play services package; c is read when that package changes. */
public final class PlayServicesMonitor {
    public Object c;
}
