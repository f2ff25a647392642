// Stand-in for the device's installed apps, which Robolectric's package manager holds only when a
// test puts them there: installs, updates, enables, disables and removes apps in it (package,
// launcher activity, label, system flag, update time, and an icon in the package's own resources)
// and broadcasts each change as the system does. An APK for the stand-in installer
// (PackageInstallerStandIn) is the JSON of an app as install takes it.
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

public class Apps {
    /** The resource id of every stand-in app's icon in its own resources. */
    static final int ICON = 0x7f080000;

    /**
     * Installs an app, or updates it when its package is installed: packageName, label, icon
     * ("#RRGGBB" a square of that colour, {"background": c, "foreground": c} an adaptive icon,
     * {"circle": c} a round one; none: the app has no icon), system (a system app, which the user
     * cannot delete), lastUpdateTime (ms; now when absent).
     */
    public static Object install(Map<String, Object> args) {
        put(args);
        return null;
    }

    /** Uninstalls packageName, as when the user removes it in the settings. */
    public static Object remove(Map<String, Object> args) {
        uninstall((String) args.get("packageName"));
        return null;
    }

    /** Disables (enabled false) or enables packageName, as the settings' app page does. */
    public static Object setEnabled(Map<String, Object> args) {
        String packageName = (String) args.get("packageName");
        boolean enabled = Boolean.TRUE.equals(args.get("enabled"));
        packageManager().setApplicationEnabledSetting(packageName, enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        Intent changed = packageIntent(Intent.ACTION_PACKAGE_CHANGED, packageName);
        changed.putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[] {packageName});
        send(changed);
        return null;
    }

    /** Writes the APK of an app (the keys of install) to path and gives the path. */
    public static Object apk(Map<String, Object> args) throws IOException {
        Map<String, Object> app = new HashMap<>(args);
        String path = (String) app.remove("path");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(apkOf(app));
        }
        return path;
    }

    /** The APK of app. */
    static byte[] apkOf(Map<String, Object> app) {
        return new JSONObject(app).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Installs the app an APK holds, updated now, and gives its package name. */
    static String installApk(byte[] apk) throws JSONException {
        JSONObject json = new JSONObject(new String(apk, StandardCharsets.UTF_8));
        json.getString("packageName"); // an APK names its package
        @SuppressWarnings("unchecked")
        Map<String, Object> app = (Map<String, Object>) plain(json);
        app.remove("lastUpdateTime");
        put(app);
        return (String) app.get("packageName");
    }

    /** Removes an installed package and broadcasts it; false when packageName is not installed. */
    static boolean uninstall(String packageName) {
        ShadowPackageManager shadow = Shadow.extract(packageManager());
        if (shadow.getInternalMutablePackageInfo(packageName) == null) {
            return false;
        }
        remove(shadow, packageName);
        Intent removed = packageIntent(Intent.ACTION_PACKAGE_REMOVED, packageName);
        removed.putExtra(Intent.EXTRA_DATA_REMOVED, true);
        send(removed);
        return true;
    }

    private static void remove(ShadowPackageManager shadow, String packageName) {
        shadow.removeActivity(new ComponentName(packageName, packageName + ".MainActivity"));
        shadow.removePackage(packageName);
        ShadowPackageManager.resources.remove(packageName);
    }

    private static synchronized void put(Map<String, Object> app) {
        String packageName = (String) app.get("packageName");
        ShadowPackageManager shadow = Shadow.extract(packageManager());
        PackageInfo old = shadow.getInternalMutablePackageInfo(packageName);
        long now = System.currentTimeMillis();
        long updated = app.get("lastUpdateTime") == null ? now : ((Number) app.get("lastUpdateTime")).longValue();

        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.nonLocalizedLabel = (String) app.get("label");
        appInfo.flags = ApplicationInfo.FLAG_INSTALLED
                | (Boolean.TRUE.equals(app.get("system")) ? ApplicationInfo.FLAG_SYSTEM : 0);
        appInfo.enabled = true;
        if (app.get("icon") != null) {
            appInfo.icon = ICON;
            appInfo.iconRes = ICON;
        }
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".MainActivity";
        activity.applicationInfo = appInfo;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = appInfo;
        info.firstInstallTime = old == null ? updated : old.firstInstallTime;
        info.lastUpdateTime = updated;

        if (old != null) {
            remove(shadow, packageName);
            send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, packageName).putExtra(Intent.EXTRA_REPLACING, true));
        }
        shadow.installPackage(info);
        shadow.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadow.addIntentFilterForActivity(new ComponentName(packageName, activity.name), launcher);
        ShadowPackageManager.resources.put(packageName, new PackageResources(app.get("icon")));
        Intent added = packageIntent(Intent.ACTION_PACKAGE_ADDED, packageName);
        if (old != null) {
            send(added.putExtra(Intent.EXTRA_REPLACING, true));
            send(packageIntent(Intent.ACTION_PACKAGE_REPLACED, packageName).putExtra(Intent.EXTRA_REPLACING, true));
        } else {
            send(added);
        }
    }

    /** An icon as install describes it, as the app's resources give it. */
    static Drawable icon(Object spec) {
        if (spec instanceof String) {
            return new ColorDrawable(Color.parseColor((String) spec));
        }
        Map<?, ?> map = (Map<?, ?>) spec;
        if (map.containsKey("circle")) {
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(Color.parseColor((String) map.get("circle")));
            circle.setIntrinsicWidth(192);
            circle.setIntrinsicHeight(192);
            return circle;
        }
        return new AdaptiveIconDrawable(
                new ColorDrawable(Color.parseColor((String) map.get("background"))),
                new InsetDrawable(new ColorDrawable(Color.parseColor((String) map.get("foreground"))), 1f / 3));
    }

    /** The icon drawn on a bitmap of size x size, as an installer shows it for its session. */
    static Bitmap bitmap(Object spec, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable drawable = icon(spec);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Object plain(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject json = (JSONObject) value;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(json.get(key)));
        }
        return map;
    }

    private static Intent packageIntent(String action, String packageName) {
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** An app's own resources: its icon under ICON. */
    static final class PackageResources extends Resources {
        private final Object icon;

        PackageResources(Object icon) {
            super(Resources.getSystem().getAssets(), Resources.getSystem().getDisplayMetrics(),
                    Resources.getSystem().getConfiguration());
            this.icon = icon;
        }

        @Override
        public Drawable getDrawableForDensity(int id, int density, Resources.Theme theme) {
            if (id != ICON || icon == null) {
                throw new Resources.NotFoundException("Resource ID #0x" + Integer.toHexString(id));
            }
            return icon(icon);
        }
    }
}
