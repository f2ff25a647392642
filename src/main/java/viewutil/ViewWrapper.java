package viewutil;

import android.view.View;

/** The window's content view, as the window controllers act on it. */
public class ViewWrapper {
    public final View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    /** Adds system UI visibility flags to those the view already requests. */
    @SuppressWarnings("deprecation")
    public void addSystemUiVisibility(int flags) {
        view.setSystemUiVisibility(view.getSystemUiVisibility() | flags);
    }
}
