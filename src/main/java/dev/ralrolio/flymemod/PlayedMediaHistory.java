/*
 * Keeps a bounded, least-recently-used record of targets seen playing.
 */
package dev.ralrolio.flymemod;

import java.util.LinkedHashMap;
import java.util.List;

final class PlayedMediaHistory {
    private final LinkedHashMap<List<?>, Boolean> played = new LinkedHashMap<>(64, .75f, true);

    // When enabled, only tracks that have been seen playing are allowed
    synchronized boolean allow(List<?> target, boolean playing, boolean enabled) {
        // Playing targets are recorded and refreshed, and beyond 256 entries the least recently
        // used target is evicted and loses permission.
        if (playing) {
            played.put(target, true);
            while (played.size() > 256) played.remove(played.keySet().iterator().next());
        }
        return !enabled || played.get(target) != null;
    }
}
