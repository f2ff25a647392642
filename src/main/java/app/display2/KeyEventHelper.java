package app.display2;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class KeyEventHelper {
    /**
     * Same event as KeyEventFactory: both timestamps are now, and the event is routed to the given
     * display.
     */
    public static final KeyEvent createKeyEvent(int action, int displayId) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, 4, 0, 0, -1, 0, 72, 257);
        event.setDisplayId(displayId);
        return event;
    }
}
