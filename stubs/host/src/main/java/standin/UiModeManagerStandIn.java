// Stand-in for the UI mode service's night-mode switch (setNightModeActivated), which Robolectric's
// UiModeManager passes to a service that does nothing. As the service does, a fixed night mode
// (yes or no) becomes the one asked for, and an automatic or custom one stays, overridden; either
// way night mode is then on or off as asked. Set-up: nightMode (prints the mode and whether it is on).
package standin;

import android.app.UiModeManager;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUIModeManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UiModeManager.class)
public class UiModeManagerStandIn extends ShadowUIModeManager {
    @Implementation(minSdk = 30)
    protected boolean setNightModeActivated(boolean active) {
        int mode = getNightMode();
        if (mode == UiModeManager.MODE_NIGHT_NO || mode == UiModeManager.MODE_NIGHT_YES) {
            setNightMode(active ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }
        ReflectionHelpers.setStaticField(ShadowUIModeManager.class, "isNightModeOn", active);
        return true;
    }

    /** The night mode (UiModeManager.MODE_NIGHT_*: 0 auto, 1 no, 2 yes, 3 custom) and whether it is on. */
    public static Object nightMode(Map<String, Object> args) {
        UiModeManagerStandIn uiMode = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class));
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("mode", uiMode.getNightMode());
        state.put("on", uiMode.isNightModeOn());
        return state;
    }
}
