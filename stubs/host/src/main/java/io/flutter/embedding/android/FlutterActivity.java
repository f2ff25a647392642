package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity: on create it makes a FlutterEngine, lets the subclass
 * configure it in configureFlutterEngine, makes the FlutterSurfaceView, hands it to the subclass in
 * onFlutterSurfaceViewCreated, and shows it in a FlutterView. It is a LifecycleOwner whose
 * lifecycle follows the activity's callbacks.
 */
public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The engine made in onCreate; null before it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The subclass's hook to register its channels and handlers on the new engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    /** The subclass's hook to see the surface view Flutter draws into, before it is shown. */
    public void onFlutterSurfaceViewCreated(FlutterSurfaceView flutterSurfaceView) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        FlutterSurfaceView flutterSurfaceView = new FlutterSurfaceView(this);
        onFlutterSurfaceViewCreated(flutterSurfaceView);
        setContentView(new FlutterView(this, flutterSurfaceView));
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
