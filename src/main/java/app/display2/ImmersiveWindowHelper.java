/*
 * Window lifecycle hooks for the launcher's main activity. On create, the window gets extra flags
 * and is switched to immersive mode with the system bars hidden. The ActivityWatcher is built once
 * in the constructor, registered on each resume and unregistered on each pause, so it is only
 * active while the activity is resumed. The window controller is chosen by API level: one class
 * for 35 and up, one for 30 and up, and a legacy one below that.
 */
package app.display2;

import windowcontrol.Api30WindowController;
import windowcontrol.Api35WindowController;
import windowcontrol.LegacyWindowController;

import windowapi.WindowController;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.icon.MainActivityCallback;
import app.view.WindowCallbacks;

import com.example.car_launcher.MainActivity;

import viewutil.ViewWrapper;
import windowutil.WindowUtils;

public final class ImmersiveWindowHelper implements WindowCallbacks {
    public final ActivityWatcher activityWatcher;

    public ImmersiveWindowHelper(MainActivity activity, MainActivityCallback callback) {
        this.activityWatcher = new ActivityWatcher(activity, callback);
    }

    @Override
    public final void create(Window window) {
        window.addPrivateFlags(536870912);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        // prepareWindow runs after all flags are added and before the controller wraps the decor
        // view's content view.
        WindowUtils.prepareWindow(window);
        View content = window.getDecorView().findViewById(android.R.id.content);
        ViewWrapper wrapper = new ViewWrapper(content);
        WindowController controller;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            controller = new Api35WindowController(window, wrapper);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            controller = new Api30WindowController(window, wrapper);
        } else {
            controller = new LegacyWindowController(window, wrapper);
        }
        // Bars are hidden and immersive mode is set once, at create; resume does not reapply them.
        controller.hideSystemBars();
        controller.setImmersive();
    }

    @Override
    public final void start(Window window) {
    }

    @Override
    public final void resume(Window window) {
        // Registration is paired with the unregister in pause, so resume and pause must alternate
        // to keep the watcher from being registered twice.
        activityWatcher.register();
    }

    @Override
    public final void pause(Window window) {
        activityWatcher.unregister();
    }

    @Override
    public final void stop(Window window) {
    }

    @Override
    public final void destroy(Window window) {
    }

    @Override
    public final void focusChanged(Window window) {
    }
}
