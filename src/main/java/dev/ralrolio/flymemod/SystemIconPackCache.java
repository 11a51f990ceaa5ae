/*
 * Caches values per key, returning whatever is cached at once and loading missing or expired keys
 * on the worker through the loader. Entries expire at clock time plus the lifetime each load
 * result gives, are charged at least one byte each, and are evicted least recently used first once
 * the byte budget or 512 entries is exceeded. The changed callback runs outside the lock, after
 * loads that alter a value and after invalidate. A generation counter, bumped by invalidate, lets
 * loads started earlier be dropped instead of stored.
 */
package dev.ralrolio.flymemod;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

// Byte-bounded LRU cache whose values are loaded on a worker and expire after
// the lifetime each load result gives.
final class SystemIconPackCache<K, V> {
    /**
     * Access order makes the iterator start at the least recently used key, which the eviction
     * loop removes first.
     */
    private final Map<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys with a load queued or running; prevents duplicate loads and caps loads in flight at 64.
     */
    private final Set<K> pending = new HashSet<>();
    private final Executor worker;
    private final LongSupplier clock;
    private final Loader<K, V> loader;
    private final Runnable changed;
    private final int maxBytes;
    private int bytes;
    private long generation;

    SystemIconPackCache(Executor worker, LongSupplier clock, Loader<K, V> loader,
            Runnable changed, int maxBytes) {
        this.worker = worker;
        this.clock = clock;
        this.loader = loader;
        this.changed = changed;
        this.maxBytes = maxBytes;
    }

    /**
     * Returns the cached value even if expired, or null on a miss, and queues a reload when the
     * entry is missing or expired, no load for the key is pending and fewer than 64 are pending.
     */
    V get(K request) {
        V value;
        long snapshot;
        synchronized (this) {
            Entry<V> current = entries.get(request);
            value = current == null ? null : current.value;
            if ((current != null && current.expires > clock.getAsLong())
                    || pending.contains(request) || pending.size() >= 64) return value;
            pending.add(request);
            snapshot = generation;
        }
        try {
            worker.execute(() -> load(request, snapshot));
        } catch (RuntimeException e) {
            synchronized (this) { pending.remove(request); }
        }
        return value;
    }

    void invalidate() {
        synchronized (this) {
            generation++;
            entries.clear();
            bytes = 0;
        }
        changed.run();
    }

    private void load(K request, long snapshot) {
        synchronized (this) {
            // A load queued before invalidate does no work; it still runs changed so listeners ask
            // again and queue a fresh load.
            if (snapshot != generation) {
                pending.remove(request);
                snapshot = -1;
            }
        }
        if (snapshot == -1) {
            changed.run();
            return;
        }
        Result<V> result;
        try {
            result = loader.load(request);
        } catch (RuntimeException | LinkageError e) {
            // A failing loader is cached as an empty value for 1000 clock units, so the key is
            // retried soon instead of on every get.
            result = new Result<>(null, 1, 1000);
        }
        boolean notify;
        synchronized (this) {
            pending.remove(request);
            if (snapshot != generation) {
                notify = true;
            } else {
                Entry<V> previous = entries.remove(request);
                if (previous != null) bytes -= previous.bytes;
                // A value larger than the whole budget is swapped for an empty one-byte entry
                // lasting 30000 units, so it is neither stored nor reloaded on every get.
                if (result.bytes > maxBytes) result = new Result<>(null, 1, 30000);
                int cost = Math.max(1, result.bytes);
                if (cost <= maxBytes) {
                    entries.put(request, new Entry<>(result.value, cost,
                            clock.getAsLong() + result.lifetime));
                    bytes += cost;
                    // The new entry is the most recent, so it goes last; with a 16 MiB budget and
                    // 4 MiB entries, a fifth load brings bytes to 20 MiB and only the oldest is
                    // removed.
                    while (bytes > maxBytes || entries.size() > 512) {
                        K oldest = entries.keySet().iterator().next();
                        bytes -= entries.remove(oldest).bytes;
                    }
                }
                // Listeners are told only when the stored value differs from the previous one, so
                // reloading an unchanged value is silent.
                notify = !Objects.equals(previous == null ? null : previous.value, result.value)
                        && cost <= maxBytes;
            }
        }
        if (notify) changed.run();
    }

    /**
     * Stored form of a load result: lifetime becomes an absolute expiry on the clock, and bytes is
     * the cost charged to the budget.
     */
    private record Entry<V>(V value, int bytes, long expires) {
    }

    interface Loader<K, V> {
        Result<V> load(K request);
    }

    /**
     * What a loader returns: the value, its size in bytes and how many clock units it stays fresh.
     */
    record Result<V>(V value, int bytes, long lifetime) {
    }
}
