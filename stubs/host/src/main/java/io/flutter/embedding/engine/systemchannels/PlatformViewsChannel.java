package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flutter's PlatformViewsChannel: takes the calls on "flutter/platform_views" and
 * hands them to the PlatformViewsHandler as requests.
 *
 * <p>Arguments, as Flutter sends them: create a Map of "id", "viewType", "width", "height",
 * "direction", optional "params" (byte[]) and, for this project, optional "scale" (1.0 when
 * absent); dispose a Map of "id"; resize a Map of "id", "width", "height"; offset a Map of "id",
 * "top", "left"; touch a List of viewId, downTime, eventTime, action, pointerCount, pointer
 * properties, pointer coords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags,
 * source, flags, motionEventId. Numbers may come as any Number.
 *
 * <p>create and resize are answered by the handler through the Result it gets; dispose, offset
 * and touch are answered with success(null) once the handler returns. Without a handler every
 * call answers notImplemented.
 */
public class PlatformViewsChannel {
    private PlatformViewsHandler handler;

    public PlatformViewsChannel(DartExecutor dartExecutor) {
        new MethodChannel(dartExecutor, "flutter/platform_views").setMethodCallHandler(this::onMethodCall);
    }

    /** Sets the handler the calls go to; with null every call answers notImplemented. */
    public void setPlatformViewsHandler(PlatformViewsHandler handler) {
        this.handler = handler;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "create": {
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                byte[] params = (byte[]) args.get("params");
                Number scale = (Number) args.get("scale");
                handler.create(
                        new PlatformViewCreationRequest(
                                ((Number) args.get("id")).intValue(),
                                (String) args.get("viewType"),
                                ((Number) args.get("width")).doubleValue(),
                                ((Number) args.get("height")).doubleValue(),
                                ((Number) args.get("direction")).intValue(),
                                scale == null ? 1.0 : scale.doubleValue(),
                                params == null ? null : ByteBuffer.wrap(params)),
                        result);
                break;
            }
            case "dispose": {
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                handler.dispose(((Number) args.get("id")).intValue());
                result.success(null);
                break;
            }
            case "resize": {
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                handler.resize(
                        new PlatformViewResizeRequest(
                                ((Number) args.get("id")).intValue(),
                                ((Number) args.get("width")).doubleValue(),
                                ((Number) args.get("height")).doubleValue()),
                        result);
                break;
            }
            case "offset": {
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                handler.offset(
                        ((Number) args.get("id")).intValue(),
                        ((Number) args.get("top")).doubleValue(),
                        ((Number) args.get("left")).doubleValue());
                result.success(null);
                break;
            }
            case "touch": {
                List<?> args = (List<?>) call.arguments;
                handler.onTouch(
                        new PlatformViewTouch(
                                ((Number) args.get(0)).intValue(),
                                (Number) args.get(1),
                                (Number) args.get(2),
                                ((Number) args.get(3)).intValue(),
                                ((Number) args.get(4)).intValue(),
                                args.get(5),
                                args.get(6),
                                ((Number) args.get(7)).intValue(),
                                ((Number) args.get(8)).intValue(),
                                ((Number) args.get(9)).floatValue(),
                                ((Number) args.get(10)).floatValue(),
                                ((Number) args.get(11)).intValue(),
                                ((Number) args.get(12)).intValue(),
                                ((Number) args.get(13)).intValue(),
                                ((Number) args.get(14)).intValue(),
                                ((Number) args.get(15)).longValue()));
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /** Receives the platform view calls; the launcher forwards them to its displays. */
    public interface PlatformViewsHandler {
        /** Creates the view; result gets the texture id that shows it, or an error. */
        void create(PlatformViewCreationRequest request, MethodChannel.Result result);

        void dispose(int viewId);

        /** Resizes the view; result gets the answer for the new size, or an error. */
        void resize(PlatformViewResizeRequest request, MethodChannel.Result result);

        void offset(int viewId, double top, double left);

        void onTouch(PlatformViewTouch touch);
    }

    /** A create call: the view's id and type, its logical size, text direction, scale and params. */
    public static class PlatformViewCreationRequest {
        public final int viewId;
        public final String viewType;
        public final double logicalWidth;
        public final double logicalHeight;
        public final int direction;
        public final double scale;
        public final ByteBuffer params;

        public PlatformViewCreationRequest(int viewId, String viewType, double logicalWidth,
                double logicalHeight, int direction, double scale, ByteBuffer params) {
            this.viewId = viewId;
            this.viewType = viewType;
            this.logicalWidth = logicalWidth;
            this.logicalHeight = logicalHeight;
            this.direction = direction;
            this.scale = scale;
            this.params = params;
        }
    }

    /** A resize call: the view's id and its new logical size. */
    public static class PlatformViewResizeRequest {
        public final int viewId;
        public final double newLogicalWidth;
        public final double newLogicalHeight;

        public PlatformViewResizeRequest(int viewId, double newLogicalWidth, double newLogicalHeight) {
            this.viewId = viewId;
            this.newLogicalWidth = newLogicalWidth;
            this.newLogicalHeight = newLogicalHeight;
        }
    }

    /**
     * A touch call: a MotionEvent's fields as Flutter saw them. rawPointerPropertiesList is a List
     * of [id, toolType] Lists, rawPointerCoords a List of nine-Double Lists (orientation, pressure,
     * size, toolMajor, toolMinor, touchMajor, touchMinor, x, y); motionEventId names the original
     * event in MotionEventTracker.
     */
    public static class PlatformViewTouch {
        public final int viewId;
        public final Number downTime;
        public final Number eventTime;
        public final int action;
        public final int pointerCount;
        public final Object rawPointerPropertiesList;
        public final Object rawPointerCoords;
        public final int metaState;
        public final int buttonState;
        public final float xPrecision;
        public final float yPrecision;
        public final int deviceId;
        public final int edgeFlags;
        public final int source;
        public final int flags;
        public final long motionEventId;

        public PlatformViewTouch(int viewId, Number downTime, Number eventTime, int action,
                int pointerCount, Object rawPointerPropertiesList, Object rawPointerCoords,
                int metaState, int buttonState, float xPrecision, float yPrecision, int deviceId,
                int edgeFlags, int source, int flags, long motionEventId) {
            this.viewId = viewId;
            this.downTime = downTime;
            this.eventTime = eventTime;
            this.action = action;
            this.pointerCount = pointerCount;
            this.rawPointerPropertiesList = rawPointerPropertiesList;
            this.rawPointerCoords = rawPointerCoords;
            this.metaState = metaState;
            this.buttonState = buttonState;
            this.xPrecision = xPrecision;
            this.yPrecision = yPrecision;
            this.deviceId = deviceId;
            this.edgeFlags = edgeFlags;
            this.source = source;
            this.flags = flags;
            this.motionEventId = motionEventId;
        }
    }
}
