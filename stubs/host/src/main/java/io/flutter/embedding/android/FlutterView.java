package io.flutter.embedding.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Stand-in for Flutter's FlutterView: a FrameLayout holding the SurfaceView Flutter draws into,
 * whose touch events go to its AndroidTouchProcessor. Platform views are added to it as children.
 */
public class FlutterView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final AndroidTouchProcessor androidTouchProcessor;

    public FlutterView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        androidTouchProcessor = new AndroidTouchProcessor(false);
    }

    /** The surface view Flutter draws into; its parent is this view. */
    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return androidTouchProcessor.onTouchEvent(event);
    }
}
