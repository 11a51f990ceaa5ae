/*
 * Remembers, per drag event, which running task view is being dragged: begin records it, end
 * removes and returns it, and isActive scans for a view. Both sides are held weakly.
 */
package dev.ralrolio.flymemod;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Tracks the task being dragged for each drag area. */
final class SmallWindowDragOrder {
    // Keys and tasks are held weakly so finished drags do not leak.
    private static final Map<Object, WeakReference<Object>> active = new WeakHashMap<>();

    static synchronized void begin(Object dragEvent, Object runningTaskView) {
        // Any previous entry for this event is removed first, so a null view clears it.
        active.remove(dragEvent);
        if (dragEvent != null && runningTaskView != null) {
            active.put(dragEvent, new WeakReference<>(runningTaskView));
        }
    }

    static synchronized Object end(Object dragEvent) {
        WeakReference<Object> reference = active.remove(dragEvent);
        // Returns null when nothing was recorded or the view has been collected.
        return reference == null ? null : reference.get();
    }

    static boolean isActive(Object runningTaskView) {
        synchronized (SmallWindowDragOrder.class) {
            if (runningTaskView == null) return false;
            // Linear scan comparing by identity.
            for (WeakReference<Object> reference : active.values()) {
                if (reference.get() == runningTaskView) return true;
            }
        }
        return false;
    }
}
