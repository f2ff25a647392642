// Stand-in for the user granting the app a runtime permission in the system's settings.
package standin;

import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;

public final class Permissions {
    private Permissions() {}

    /** Grants "permission" (a permission name such as android.permission.READ_PHONE_STATE). */
    public static Object grant(Map<String, Object> args) {
        ShadowContextWrapper app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions((String) args.get("permission"));
        return null;
    }
}
