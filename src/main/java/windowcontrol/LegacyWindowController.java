package windowcontrol;

import android.view.View;
import android.view.Window;

import viewutil.ViewWrapper;
import windowapi.WindowController;

/** Below SDK 30: system UI visibility flags on the content view. */
@SuppressWarnings("deprecation")
public class LegacyWindowController implements WindowController {
    public final ViewWrapper content;

    /** The flags go on the content view; the window takes them from the views it holds. */
    public LegacyWindowController(Window window, ViewWrapper content) {
        this.content = content;
    }

    @Override
    public void hideSystemBars() {
        content.addSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /** Sticky immersive: a swipe shows the bars for a while without clearing the flags. */
    @Override
    public void setImmersive() {
        content.addSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
