package app.view;

import android.view.MotionEvent;

import app.function.PackageCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import virtualdisplay.DisplayAddCallback;

/**
 * A view that shows an app in its own virtual display, as the display registry and
 * VirtualDisplayController use it; each level's AppView and the hybrid adapter implement it.
 */
public interface AppViewHost {
    int getViewId();

    /** -1 while there is no virtual display. */
    int getDisplayId();

    String getCurrentPackageName();

    void setCurrentPackageName(String packageName);

    float getTouchOffsetX();

    float getTouchOffsetY();

    void setOffset(double x, double y);

    /** Launches packageName through the callback once the display exists. */
    void attachListener(String packageName, PackageCallback callback);

    void injectTouch(MotionEvent event);

    void show();

    void hide();

    /** Sends a back key to the view's display. */
    void sendKeyPress();

    /** Calls back with the view and its texture once the display exists. */
    void requestTexture(DisplayAddCallback callback);

    void setDisplaySize(double width, double height, double scale, boolean padded, Function1<Boolean, Unit> callback);

    void release();
}
