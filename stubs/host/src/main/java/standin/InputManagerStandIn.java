// Stand-in for the system's input dispatch, which Robolectric's InputManager ignores: each injected
// event is kept per display, and a back key reaches the front task of its display (Tasks).
package standin;

import android.hardware.input.InputManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputManager;

@Implements(InputManager.class)
public class InputManagerStandIn extends ShadowInputManager {
    private static final Map<Integer, List<InputEvent>> injected = new TreeMap<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        injected.computeIfAbsent(event.getDisplayId(), id -> new ArrayList<>()).add(event.copy());
        if (event instanceof KeyEvent && ((KeyEvent) event).getKeyCode() == KeyEvent.KEYCODE_BACK
                && ((KeyEvent) event).getAction() == KeyEvent.ACTION_UP) {
            Tasks.backPressed(event.getDisplayId());
        }
        return true;
    }

    /** Copies of the events injected into the display, in order. */
    public static List<InputEvent> events(int displayId) {
        return injected.getOrDefault(displayId, new ArrayList<>());
    }

    /** Set-up method: the events injected into each display so far, one short line each. */
    public static Object injected(Map<String, Object> args) {
        Map<Integer, List<String>> lines = new TreeMap<>();
        for (Map.Entry<Integer, List<InputEvent>> entry : injected.entrySet()) {
            List<String> list = new ArrayList<>();
            for (InputEvent event : entry.getValue()) {
                if (event instanceof KeyEvent) {
                    KeyEvent key = (KeyEvent) event;
                    list.add((key.getKeyCode() == KeyEvent.KEYCODE_BACK ? "BACK" : "key " + key.getKeyCode())
                            + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
                } else {
                    MotionEvent motion = (MotionEvent) event;
                    list.add(MotionEvent.actionToString(motion.getAction()) + " (" + motion.getX() + ", " + motion.getY() + ")");
                }
            }
            lines.put(entry.getKey(), list);
        }
        return lines;
    }

    @Resetter
    public static void reset() {
        ShadowInputManager.reset();
        injected.clear();
    }
}
