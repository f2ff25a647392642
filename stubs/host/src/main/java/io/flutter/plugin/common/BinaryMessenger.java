package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger: routes channel names to the handlers registered on it.
 * There is no byte codec here; calls, events and replies pass as plain objects.
 */
public interface BinaryMessenger {
    /** Registers the handler for method calls on the channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers the handler for listen and cancel requests on the channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
