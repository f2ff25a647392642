// Stand-in for the display id of a MotionEvent, which Robolectric's native motion event does not
// keep: events made, copied or retargeted keep the display they belong to.
package standin;

import android.view.MotionEvent;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMotionEvent;

@Implements(MotionEvent.class)
public class MotionEventStandIn extends ShadowMotionEvent {
    /** Display ids by Robolectric's native event. */
    private static final Map<Object, Integer> displayIds = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static long nativeInitialize(long nativePtr, int deviceId, int source, int displayId, int action,
            int flags, int edgeFlags, int metaState, int buttonState, int classification, float xOffset,
            float yOffset, float xPrecision, float yPrecision, long downTimeNanos, long eventTimeNanos,
            int pointerCount, MotionEvent.PointerProperties[] pointerIds, MotionEvent.PointerCoords[] pointerCoords) {
        long ptr = ShadowMotionEvent.nativeInitialize(nativePtr, deviceId, source, displayId, action, flags,
                edgeFlags, metaState, buttonState, classification, xOffset, yOffset, xPrecision, yPrecision,
                downTimeNanos, eventTimeNanos, pointerCount, pointerIds, pointerCoords);
        nativeSetDisplayId(ptr, displayId);
        return ptr;
    }

    @Implementation
    protected static long nativeCopy(long destNativePtr, long sourceNativePtr, boolean keepHistory) {
        long ptr = ShadowMotionEvent.nativeCopy(destNativePtr, sourceNativePtr, keepHistory);
        nativeSetDisplayId(ptr, nativeGetDisplayId(sourceNativePtr));
        return ptr;
    }

    @Implementation
    protected static int nativeGetDisplayId(long nativePtr) {
        Integer displayId = displayIds.get(getNativeMotionEvent(nativePtr));
        return displayId == null ? 0 : displayId;
    }

    @Implementation
    protected static void nativeSetDisplayId(long nativePtr, int displayId) {
        displayIds.put(getNativeMotionEvent(nativePtr), displayId);
    }
}
