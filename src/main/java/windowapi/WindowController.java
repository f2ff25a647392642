package windowapi;

/** Hides a window's system bars and lets a swipe bring them back, in the way of one SDK level. */
public interface WindowController {
    void hideSystemBars();

    void setImmersive();
}
