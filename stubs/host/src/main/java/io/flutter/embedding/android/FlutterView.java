package io.flutter.embedding.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for Flutter's FlutterView: a FrameLayout holding the SurfaceView Flutter draws into,
 * whose touch events go to its AndroidTouchProcessor. Platform views are added to it as children.
 */
public class FlutterView extends FrameLayout {
    private final AndroidTouchProcessor androidTouchProcessor;

    /** Shows flutterSurfaceView, the surface Flutter draws into, as this view's child. */
    public FlutterView(Context context, FlutterSurfaceView flutterSurfaceView) {
        super(context);
        addView(flutterSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        androidTouchProcessor = new AndroidTouchProcessor(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return androidTouchProcessor.onTouchEvent(event);
    }
}
