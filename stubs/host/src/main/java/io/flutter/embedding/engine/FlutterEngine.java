package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel;

/**
 * Stand-in for Flutter's FlutterEngine: its messenger, its renderer and the platform views channel
 * registered on that messenger. No Dart code runs here.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final FlutterRenderer renderer;
    private final PlatformViewsChannel platformViewsChannel;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
        renderer = new FlutterRenderer();
        platformViewsChannel = new PlatformViewsChannel(dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PlatformViewsChannel getPlatformViewsChannel() {
        return platformViewsChannel;
    }
}
