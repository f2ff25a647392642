package io.flutter.embedding.android;

import android.view.MotionEvent;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Flutter's MotionEventTracker: keeps copies of touch events under ids, so that a
 * later touch call naming an id can reuse the original event's timing and device fields.
 */
public final class MotionEventTracker {
    private static MotionEventTracker instance;

    private final HashMap<Long, MotionEvent> events = new HashMap<>();

    private MotionEventTracker() {}

    public static synchronized MotionEventTracker getInstance() {
        if (instance == null) {
            instance = new MotionEventTracker();
        }
        return instance;
    }

    /** Keeps a copy of event under a new id and returns the id. */
    public synchronized MotionEventId track(MotionEvent event) {
        MotionEventId id = MotionEventId.createUnique();
        events.put(id.getId(), MotionEvent.obtain(event));
        return id;
    }

    /** Removes and returns the copy kept under id, or null when none is kept. */
    public synchronized MotionEvent pop(MotionEventId id) {
        return events.remove(id.getId());
    }

    /** The id of a tracked event. */
    public static final class MotionEventId {
        private static final AtomicLong nextId = new AtomicLong(0);

        private final long id;

        private MotionEventId(long id) {
            this.id = id;
        }

        public static MotionEventId from(long id) {
            return new MotionEventId(id);
        }

        /** An id that no earlier call gave. */
        public static MotionEventId createUnique() {
            return new MotionEventId(nextId.incrementAndGet());
        }

        public long getId() {
            return id;
        }
    }
}
