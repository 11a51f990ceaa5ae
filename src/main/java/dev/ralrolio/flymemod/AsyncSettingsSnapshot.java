/*
 * Reads a value on a worker executor and applies it on an owner executor, using a generation
 * counter to drop results that an invalidate has made stale. At most one read is in flight at a
 * time. After a current read fails or yields nothing, requests are throttled for one second by the
 * clock. Every result is closed after the apply attempt, whether or not it was applied.
 */
package dev.ralrolio.flymemod;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class AsyncSettingsSnapshot<T extends AutoCloseable> {
    private final Executor worker;
    private final Executor owner;
    private final Supplier<T> read;
    private final Consumer<T> apply;
    private final Consumer<Throwable> error;
    private final LongSupplier clock;
    /**
     * Incremented by invalidate; a read counts as current only if this value has not changed since
     * it started.
     */
    private long generation;
    private boolean loaded;
    private boolean pending;
    private long retryAt;

    AsyncSettingsSnapshot(Executor worker, Executor owner, Supplier<T> read,
                          Consumer<T> apply, Consumer<Throwable> error, LongSupplier clock) {
        this.worker = worker;
        this.owner = owner;
        this.read = read;
        this.apply = apply;
        this.error = error;
        this.clock = clock;
    }

    void invalidate() {
        synchronized (this) {
            generation++;
            loaded = false;
            retryAt = 0;
        }
        request();
    }

    void request() {
        long requested;
        synchronized (this) {
            // Returns early while a read is in flight, once the current generation is applied, or
            // before retryAt.
            if (pending || loaded || clock.getAsLong() < retryAt) return;
            pending = true;
            requested = generation;
        }
        worker.execute(() -> {
            T value = null;
            Throwable failure = null;
            try {
                value = read.get();
            } catch (RuntimeException exception) {
                failure = exception;
            }
            T result = value;
            Throwable readError = failure;
            // The outcome is handed to the owner executor, so apply and error always run there.
            owner.execute(() -> complete(requested, result, readError));
        });
    }

    private void complete(long requested, T result, Throwable readError) {
        boolean applied = false;
        boolean current;
        synchronized (this) {
            current = requested == generation;
        }
        try {
            // A null result with no error is neither applied nor reported, and it leads to the
            // retry delay below.
            if (current && result != null) {
                apply.accept(result);
                applied = true;
            }
            if (current && readError != null) error.accept(readError);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception ignored) {
                    // Do not replace the apply/read failure.
                }
            }
            boolean retry;
            synchronized (this) {
                pending = false;
                // At clock 5000, a failed current read sets retryAt to 6000, so request does
                // nothing until then; a stale read sets no delay and starts a fresh read at once.
                loaded = applied && requested == generation;
                if (!loaded && requested == generation) retryAt = clock.getAsLong() + 1000;
                retry = requested != generation;
            }
            if (retry) request();//Invalidated while loading: read again
        }
    }
}
