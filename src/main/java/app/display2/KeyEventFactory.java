package app.display2;

import android.os.SystemClock;
import android.view.KeyEvent;

public final class KeyEventFactory {
    public static final KeyEvent createKeyEvent(int action, int displayId) {
        int defaultId = AppView.DEFAULT_ID;
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime. The event goes to the given
        // display.
        KeyEvent event = new KeyEvent(now, now, action, 4, 0, 0, -1, 0, 72, 257);
        event.setDisplayId(displayId);
        return event;
    }
}
