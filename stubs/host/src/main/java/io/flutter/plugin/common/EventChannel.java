package io.flutter.plugin.common;

/** Stand-in for Flutter's EventChannel: a named stream of events whose listeners one handler serves. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Makes handler serve listen and cancel requests on this channel's name; null stops them. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Starts and stops the events of a channel. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where a stream's events go. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
