// Stand-in for the device's idle (doze) controller: it moves the device in and out of deep and
// light idle and broadcasts each change as the system does (DEVICE_IDLE_MODE_CHANGED for deep
// idle, DEVICE_LIGHT_IDLE_MODE_CHANGED for light idle, after both modes are set). The modes live in
// Robolectric's shadow of PowerManager.
package standin;

import android.content.Intent;
import android.os.PowerManager;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public final class Doze {
    private Doze() {}

    /** Puts the device in deep idle or not ("deep"), and in light idle or not ("light"); absent is false. */
    public static Object set(Map<String, Object> args) {
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        ShadowPowerManager shadow = Shadow.extract(power);
        boolean deep = Boolean.TRUE.equals(args.get("deep"));
        boolean light = Boolean.TRUE.equals(args.get("light"));
        boolean deepChanged = power.isDeviceIdleMode() != deep;
        boolean wasLight = ReflectionHelpers.getStaticField(ShadowPowerManager.class, "isLightDeviceIdleMode");
        boolean lightChanged = wasLight != light;
        shadow.setIsDeviceLightIdleMode(light);
        if (deepChanged) {
            // Robolectric's setter broadcasts DEVICE_IDLE_MODE_CHANGED itself.
            shadow.setIsDeviceIdleMode(deep);
        }
        if (lightChanged) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED));
        }
        return null;
    }
}
