package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;

/**
 * Stand-in for Flutter's DartExecutor, the engine's messenger. There is no Dart code here: the
 * start and the tests play the Dart side through invokeMethod, listen and cancel, which reach the
 * handlers registered for a channel name directly, on the calling thread.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final HashMap<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final HashMap<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Calls method on the channel as Dart would. A channel without a handler answers
     * notImplemented; an exception the handler throws is logged and answered as an error with
     * code "error".
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + method + " on " + channel, e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /**
     * Starts listening to the event channel as Dart would: the handler's onListen gets events as
     * its sink. Returns false, calling nothing, when no handler serves the channel. An exception
     * the handler throws is logged and sent to events as an error with code "error".
     */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onListen(arguments, events);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to open event stream on " + channel, e);
            events.error("error", e.getMessage(), null);
        }
        return true;
    }

    /**
     * Stops listening to the event channel as Dart would, through the handler's onCancel. Returns
     * false, calling nothing, when no handler serves the channel. An exception the handler throws
     * is logged.
     */
    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onCancel(arguments);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to close event stream on " + channel, e);
        }
        return true;
    }
}
