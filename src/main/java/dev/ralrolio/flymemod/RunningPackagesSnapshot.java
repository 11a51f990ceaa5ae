/*
 * Caches the set of running package names and refreshes it at most every 500 ms without blocking
 * the caller. When the cache is stale and no load is pending, isRunning runs readPackages on
 * worker and applies the result through owner, calling changed if the set differs. The fields are
 * not synchronized, so isRunning and invalidate must run on the thread that owner executes on.
 * invalidate bumps generation so that a load still in flight is discarded and the next call
 * reloads.
 */
package dev.ralrolio.flymemod;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class RunningPackagesSnapshot {
    private final Executor worker;
    private final Executor owner;
    private final LongSupplier clock;
    private final Runnable changed;
    private long checkedAt = Long.MIN_VALUE;
    private Set<String> packages;
    private boolean loading;
    private int generation;

    RunningPackagesSnapshot(Executor worker, Executor owner, LongSupplier clock,
            Runnable changed) {
        this.worker = worker;
        this.owner = owner;
        this.clock = clock;
        this.changed = changed;
    }

    void invalidate() {
        generation++;
        checkedAt = Long.MIN_VALUE;
    }

    boolean isRunning(String packageName, Supplier<Set<String>> readPackages) {
        long now = clock.getAsLong();
        // Running-state reads must never block the UI thread.
        boolean stale = !loading && (checkedAt == Long.MIN_VALUE
                || now - checkedAt >= 500);
        if (stale) {
            loading = true;
            int requestGeneration = generation;
            worker.execute(() -> {
                Set<String> result = null;
                try {
                    result = readPackages.get();
                } catch (RuntimeException ignored) {
                }
                Set<String> loadedPackages = result;
                owner.execute(() -> {
                    loading = false;
                    // The outdated result is dropped, but changed still runs so the caller asks
                    // again and starts a fresh load.
                    if (requestGeneration != generation) {
                        changed.run();
                        return;
                    }
                    checkedAt = clock.getAsLong();
                    boolean changedSnapshot = !Objects.equals(
                            packages, loadedPackages);
                    packages = loadedPackages;
                    if (changedSnapshot) changed.run();
                });
            });
        }
        // Before the first load, or after readPackages throws and leaves null, every package
        // counts as running.
        return packages == null || packages.contains(packageName);
    }
}
