/*
 * Caches warmed-up programs by radius within a settings generation. A settings change bumps the
 * generation and clears the map, and publish drops results whose ticket is stale or whose gate is
 * not ready.
 */
package dev.ralrolio.flymemod;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Generation-scoped cache of warmed-up programs keyed by capacity. */
final class ShaderWarmupCache<T> {
    private final TreeMap<Integer, T> programs = new TreeMap<>();
    private Object settings;
    private boolean initialized;
    private long generation;

    /** Returns whether {@code settings} changed and invalidated the cache. */
    synchronized boolean updateSettings(Object settings) {
        // The first call always invalidates, even when settings is null.
        if (initialized && Objects.equals(this.settings, settings)) return false;
        initialized = true;
        this.settings = settings;
        // Bumping the generation makes tickets taken earlier fail publish.
        generation++;
        programs.clear();
        return true;
    }

    synchronized long generation() { return generation; }

    synchronized boolean current(long ticket) { return ticket == generation; }

    synchronized boolean publish(int radius, T program, ShaderWarmupGate gate, long ticket) {
        // Both the gate's readiness and the cache generation must still hold.
        if (!(gate.ready() && current(ticket))) return false;
        programs.put(radius, program);
        return true;
    }

    /** Reads the smallest published program that can cover at least {@code radius}. */
    synchronized T find(int radius) {
        // Cover lookup: with radii 8, 16 and 32 cached, find(10) returns the 16 entry and find(40)
        // returns null.
        Map.Entry<Integer, T> cached = programs.ceilingEntry(radius);
        return cached == null ? null : cached.getValue();
    }
}
