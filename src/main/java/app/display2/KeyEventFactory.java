/*
 * Builds a BACK key event for the given action, stamped with the current uptime as both down time
 * and event time, flagged as a system virtual hard key and aimed at one display.
 */
package app.display2;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class KeyEventFactory {
    public static final KeyEvent createKeyEvent(int action, int displayId) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY, InputDevice.SOURCE_KEYBOARD);
        // Setting the display id routes the event to that display instead of leaving it
        // unassigned.
        event.setDisplayId(displayId);
        return event;
    }
}
