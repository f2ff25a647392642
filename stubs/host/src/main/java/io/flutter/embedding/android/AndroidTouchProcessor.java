package io.flutter.embedding.android;

import android.view.MotionEvent;

/**
 * Stand-in for Flutter's AndroidTouchProcessor: takes the FlutterView's touch events and, while
 * trackMotionEvents is set, keeps each one in MotionEventTracker. No Dart side receives pointer
 * data here.
 */
public class AndroidTouchProcessor {
    private boolean trackMotionEvents;

    public AndroidTouchProcessor(boolean trackMotionEvents) {
        this.trackMotionEvents = trackMotionEvents;
    }

    /** Takes one touch event; returns true, as the event is consumed. */
    public boolean onTouchEvent(MotionEvent event) {
        if (trackMotionEvents) {
            MotionEventTracker.getInstance().track(event);
        }
        return true;
    }
}
