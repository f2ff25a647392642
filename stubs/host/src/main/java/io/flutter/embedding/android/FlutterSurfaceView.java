package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

/** Stand-in for Flutter's FlutterSurfaceView: the SurfaceView Flutter draws into, inside a FlutterView. */
public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
