package app.view;

import android.view.Window;

/** The level's window policy, driven by MainActivity's lifecycle. */
public interface WindowCallbacks {
    void create(Window window);

    void start(Window window);

    void resume(Window window);

    void pause(Window window);

    void stop(Window window);

    void destroy(Window window);

    void focusChanged(Window window);
}
