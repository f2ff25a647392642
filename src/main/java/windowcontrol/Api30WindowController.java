package windowcontrol;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import viewutil.ViewWrapper;
import windowapi.WindowController;

/** SDK 30 and up: the window's WindowInsetsController. */
public class Api30WindowController implements WindowController {
    public final Window window;

    /** The content wrapper is not needed: the window gives its insets controller. */
    public Api30WindowController(Window window, ViewWrapper content) {
        this.window = window;
    }

    @Override
    public void hideSystemBars() {
        window.getInsetsController().hide(WindowInsets.Type.systemBars());
    }

    /** A swipe at the edge shows the bars as transient ones, which hide again by themselves. */
    @SuppressWarnings("deprecation")
    @Override
    public void setImmersive() {
        window.getInsetsController().setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
