/*
 * Tracks one cancellable font job on the thread that runs it: run binds the operation to a
 * thread-local, so static report, check, track and copy calls made anywhere in the job find it
 * without being passed it. Another thread may call cancel, which flags the job and closes its
 * registered connections and streams on a separate thread. The job then stops at its next check,
 * and run turns any failure into Cancelled. beginApplying marks the point after which cancel is
 * refused, and run's finally clears all registrations and the binding.
 */
package dev.ralrolio.flymemod;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public final class FontOperation {

    /**
     * Called from report on the job thread, not on the thread calling cancel.
     */
    public interface Observer {
        void update(Step step, String detail);
    }

    public enum Step {
        CHECK_CACHE,
        REQUEST,
        PARSE_ZIP_DIRECTORY,
        LOCATE_ZIP_ENTRY,
        PARSE_ZIP_HEADER,
        DECOMPRESS,
        VERIFY_FONT,
        PARSE_FONT,
        SAVE_FONT,
        PUBLISH_FONT,
        BUILD_CONFIG,
        READ_IMPORT,
        LOAD_FONT
    }

    /**
     * Unchecked, so it passes through Runnable and callers without declarations.
     */
    public static final class Cancelled extends RuntimeException {}

    /**
     * Set only for the duration of run; outside it every static helper does nothing.
     */
    private static final ThreadLocal<FontOperation> CURRENT = new ThreadLocal<>();

    private final Observer observer;
    /**
     * Both lists and all three flags are guarded by this object's monitor.
     */
    private final List<HttpURLConnection> connections = new ArrayList<>();
    private final List<Closeable> streams = new ArrayList<>();
    private boolean cancelled;
    private boolean applying;
    private boolean finished;

    public FontOperation(Observer observer) {
        this.observer = observer;
    }

    public FontOperation() {
        this(null);
    }

    /**
     * Checks first, so every progress report is also a cancellation point.
     */
    public static void report(Step step, String detail) {
        check();
        FontOperation operation = CURRENT.get();
        if (operation != null && operation.observer != null) {
            operation.observer.update(step, detail);
        }
    }

    public void run(Runnable action) {
        CURRENT.set(this);
        try {
            check();
            action.run();
        } catch (Throwable throwable) {
            // failures caused by cancellation surface as Cancelled
            synchronized (this) {
                // Once cancel has won, any exception, such as an IOException from a stream it
                // closed, is replaced by Cancelled; after beginApplying the real error propagates.
                if (cancelled && !applying) throw new Cancelled();
            }
            throw throwable;
        } finally {
            synchronized (this) {
                // Lists are cleared, not closed, so resources remain with whoever opened them;
                // finished makes a later cancel return false.
                finished = true;
                connections.clear();
                streams.clear();
            }
            CURRENT.remove();
        }
    }

    public synchronized boolean cancel() {
        // True only for the call that actually cancels; a finished, already cancelled or applying
        // job refuses.
        if (finished || cancelled || applying) return false;
        cancelled = true;
        if (!applying) {
            List<HttpURLConnection> connectionList = new ArrayList<>(connections);
            List<Closeable> streamList = new ArrayList<>(streams);
            // close outside the lock so blocked reads are interrupted without waiting on this monitor
            Thread closer = new Thread(() -> {
                connectionList.forEach(HttpURLConnection::disconnect);
                streamList.forEach(stream -> {
                    try { stream.close(); } catch (IOException ignored) {}
                });
            }, "font-download-cancel");
            // Daemon, so a close that hangs cannot keep the process alive.
            closer.setDaemon(true);
            closer.start();
        }
        return true;
    }

    /**
     * Throws if cancel came first; afterwards check and run stop raising Cancelled and cancel
     * returns false.
     */
    public synchronized void beginApplying() {
        if (cancelled) throw new Cancelled();
        applying = true;
    }

    /**
     * False if already cancelled; otherwise marks finished so a late cancel is refused.
     */
    public synchronized boolean complete() {
        if (cancelled) return false;
        finished = true;
        return true;
    }

    public static FontOperation current() {
        return CURRENT.get();
    }

    public static void check() {
        FontOperation operation = CURRENT.get();
        if (operation != null) {
            synchronized (operation) {
                if (operation.cancelled && !operation.applying) throw new Cancelled();
            }
        }
    }

    /**
     * Checks and adds under the lock that cancel holds while copying the lists, so nothing can be
     * registered after cancel has taken its copy.
     */
    public static void track(HttpURLConnection connection) {
        FontOperation operation = CURRENT.get();
        if (operation != null) {
            synchronized (operation) {
                check();
                operation.connections.add(connection);
            }
        }
    }

    /**
     * Checks after every chunk of up to 64 KiB, so cancellation is noticed between reads.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            check();
            output.write(buffer, 0, read);
        }
    }

    public static void track(Closeable stream) {
        FontOperation operation = CURRENT.get();
        if (operation != null) {
            synchronized (operation) {
                check();
                operation.streams.add(stream);
            }
        }
    }
}
