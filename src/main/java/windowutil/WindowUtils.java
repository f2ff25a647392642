package windowutil;

import android.os.Build;
import android.view.View;
import android.view.Window;

/** The launcher window's set-up before its system bars are hidden. */
public final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * Lays the content out behind the system bars, so that it keeps its place when the bars are
     * hidden or shown by a swipe.
     */
    @SuppressWarnings("deprecation")
    public static void prepareWindow(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
