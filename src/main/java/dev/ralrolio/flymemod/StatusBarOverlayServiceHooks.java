/*
 * Tracks where overlay windows owned by third-party apps sit on screen inside the window manager
 * service, and publishes them as a global setting string. install keeps the class loader and hooks
 * onInitReady, which captures the service, its context and its global lock. WindowState lifecycle
 * hooks go in then, or later when either avoidance preference turns on. Each hooked event queues
 * its window in pending and posts one flush to the main looper, which re-inspects the queued
 * windows under the window lock, filters them by owner UID and publishes the encoded frames on a
 * background thread. rescan rebuilds all state from the service's window map.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class StatusBarOverlayServiceHooks {
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Settings writes run on this single daemon thread, so the main looper never blocks on them
     * and snapshots are written in the order they were published.
     */
    private final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "FlymeMod-overlay-io");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Windows waiting for the next flush, keyed by identity; the value is true when the window
     * should only be dropped, not re-inspected. Guarded by this.
     */
    private final Map<Object, Boolean> pending = new IdentityHashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener changes;
    /**
     * Current frame of each tracked window, keyed by identity; its values are what publish
     * encodes. Guarded by this.
     */
    private final Map<Object, StatusBarOverlayFrames.Frame> frames = new IdentityHashMap<>();
    /**
     * Cache of thirdParty answers per owner UID, guarded by its own monitor; rescan clears it so
     * package changes are picked up.
     */
    private final Map<Integer, Boolean> owners = new HashMap<>();
    /**
     * Set once by initialize and read without a lock by event, rescan and flush, which all return
     * early while it is null.
     */
    private volatile Object service;
    private volatile boolean enabled;
    private Context context;
    private Object windowLock;
    private Field serviceField, attrs, uid, animator, visibility, shown, windows;
    private Method frame, display, visible;
    /**
     * Last string handed to the executor; publish skips a write when the new value equals it.
     * Starts as null, so even an empty first snapshot is written once.
     */
    private String published;
    /**
     * True while a flush is queued on the handler, so a burst of events posts only one flush.
     */
    private boolean posted;
    private boolean windowHooksInstalled;
    private ClassLoader savedLoader;
    private SignalHooks.Installer savedInstaller;
    private Consumer<Method> savedDeoptimize;

    StatusBarOverlayServiceHooks(
            SharedPreferences preferences,
            BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
        enabled = trackingEnabled();
        // A null key is also accepted, and is treated as a change to every key. Turning tracking
        // on installs the window hooks lazily, and any relevant change rescans on the main thread
        // so frames appear or are cleared at once.
        changes = (sharedPreferences, key) -> {
            if (key == null
                    || "status_bar_lyric_avoid".equals(key)
                    || "ticker_lyric_avoid_enabled".equals(key)) {
                enabled = trackingEnabled();
                if (enabled && !windowHooksInstalled) {
                    try {
                        installWindowHooks();
                    } catch (ReflectiveOperationException | RuntimeException |
                             LinkageError error) {
                        log.accept("Cannot lazily install status-bar overlay window hooks",
                                error);
                    }
                }
                handler.post(this::rescan);
            }
        };
    }

    private boolean trackingEnabled() {
        return preferences.getBoolean("status_bar_lyric_avoid", false)
                || preferences.getBoolean("ticker_lyric_avoid_enabled", false);
    }

    /**
     * The loader, installer and deoptimize callback are kept so installWindowHooks can run later
     * from the preference listener. mWindowMap is resolved here because rescan needs it even
     * before any window hook exists.
     */
    void install(ClassLoader classLoader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        savedLoader = classLoader;
        savedInstaller = installer;
        savedDeoptimize = deoptimize;
        Class<?> wms = classLoader.loadClass(
                "com.android.server.wm.WindowManagerService");
        windows = field(wms, "mWindowMap");
        // The service is captured only after the original onInitReady has returned, so its context
        // and global lock exist by then.
        installer.hook(wms.getName(), "onInitReady", chain -> {
            Object result = chain.proceed();
            initialize(chain.getThisObject());
            return result;
        });
        preferences.registerOnSharedPreferenceChangeListener(changes);
        if (enabled) installWindowHooks();
    }

    /**
     * Synchronized and guarded by the flag, so the listener and install cannot hook twice. The
     * flag is set before any lookup, so a failed lookup is never retried.
     */
    private synchronized void installWindowHooks() throws ReflectiveOperationException {
        if (windowHooksInstalled || savedLoader == null) return;
        windowHooksInstalled = true;
        ClassLoader classLoader = savedLoader;
        SignalHooks.Installer installer = savedInstaller;
        Consumer<Method> deoptimize = savedDeoptimize;
        Class<?> win = classLoader.loadClass(
                "com.android.server.wm.WindowState");
        attrs = field(win, "mAttrs");
        uid = field(win, "mOwnerUid");
        animator = field(win, "mWinAnimator");
        visibility = field(win, "mViewVisibility");
        // mSurfaceShown is looked up on the declared type of mWinAnimator, not on WindowState.
        shown = field(animator.getType(), "mSurfaceShown");
        serviceField = field(win, "mWmService");
        frame = win.getDeclaredMethod("getFrame");
        display = win.getDeclaredMethod("getDisplayId");
        visible = win.getDeclaredMethod("isVisible");
        for (String name : new String[]{"setFrames", "setViewVisibility",
                "onSurfaceShownChanged", "show", "hide", "onDisplayChanged",
                "removeImmediately"}) {
            // Every overload with a matching name is hooked, each with its own parameter types,
            // and each is passed to deoptimize.
            for (Method method : win.getDeclaredMethods()) {
                if (!method.getName().equals(name)) continue;
                // Only removeImmediately marks the window for removal; every other event makes
                // flush re-read its state.
                boolean remove = name.equals("removeImmediately");
                installer.hook(win.getName(), name, chain -> {
                    Object result = chain.proceed();
                    event(chain.getThisObject(), remove);
                    return result;
                }, method.getParameterTypes());
                deoptimize.accept(method);
            }
        }
        log.accept("Status-bar overlay window lifecycle hooks registered", null);
    }

    /**
     * Runs once: the first service seen wins, whether it arrives through onInitReady or from a
     * window's mWmService in event.
     */
    private void initialize(Object wms) {
        try {
            synchronized (this) {
                if (service != null) return;
                service = wms;
                context = (Context) field(wms.getClass(), "mContext").get(wms);
                windowLock = field(wms.getClass(), "mGlobalLock").get(wms);
            }
            // The posted rescan takes in windows that already existed before any event arrived.
            if (enabled) handler.post(this::rescan);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Overlay bridge initialization", error);
        }
    }

    /**
     * Runs after each hooked WindowState method. Only the window is recorded here; inspection
     * waits for flush under the window lock.
     */
    private void event(Object window, boolean remove) {
        if (!enabled) return;
        try {
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) attrs.get(window);
            // A window whose type is no longer an overlay is ignored, unless it is already tracked
            // or queued, in which case it is queued for removal so its frame is dropped.
            if (!StatusBarOverlayFrames.overlayType(params.type)) {
                synchronized (this) {
                    if (!frames.containsKey(window) && !pending.containsKey(window))
                        return;
                    remove = true;
                }
            }
            // Covers events that arrive before onInitReady has captured the service.
            if (service == null) {
                initialize(serviceField.get(window));
            }
            synchronized (this) {
                pending.put(window, remove);
                if (!posted) {
                    posted = true;
                    handler.post(this::flush);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Overlay window event", error);
        }
    }

    /**
     * When tracking is off, state is cleared and the empty string is published. When attrs is
     * still null, the window hooks were never installed, so there is nothing to read.
     */
    private void rescan() {
        if (service == null) return;
        if (!enabled) {
            synchronized (this) {
                pending.clear();
                frames.clear();
            }
            publish();
            return;
        }
        if (attrs == null) return;
        try {
            List<Candidate> candidates = new ArrayList<>();
            // Locks are always taken as windowLock, then this, here and in flush; event takes only
            // this. Keeping that order avoids a lock-order deadlock.
            synchronized (windowLock) {
                synchronized (this) {
                    pending.clear();
                    frames.clear();
                    owners.clear();
                    for (Object window : ((Map<?, ?>) windows.get(service)).values()) {
                        Candidate candidate = inspectLocked(window);
                        if (candidate != null) candidates.add(candidate);
                    }
                }
            }
            // Owner checks query the package manager, so they run after both locks are released.
            applyCandidates(candidates);
            publish();
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Overlay initial window snapshot", error);
        }
    }

    /**
     * Drains the pending windows queued by event. Each queued window first loses its old frame,
     * and only windows not marked for removal are re-inspected and may be put back.
     */
    private void flush() {
        if (service == null) return;
        try {
            List<Candidate> candidates = null;
            synchronized (windowLock) {
                synchronized (this) {
                    // Cleared under the lock before draining, so an event arriving from now on
                    // posts a new flush rather than being lost.
                    posted = false;
                    if (!enabled) {
                        pending.clear();
                        frames.clear();
                    } else {
                        candidates = new ArrayList<>(pending.size());
                        for (Map.Entry<Object, Boolean> entry
                                : pending.entrySet()) {
                            Object window = entry.getKey();
                            frames.remove(window);
                            if (!entry.getValue()) {
                                Candidate candidate = inspectLocked(window);
                                if (candidate != null) candidates.add(candidate);
                            }
                        }
                        pending.clear();
                    }
                }
            }
            if (candidates != null && !candidates.isEmpty()) applyCandidates(candidates);
            publish();
        } catch (ReflectiveOperationException | RuntimeException error) {
            // On failure all tracked state is dropped and an empty snapshot is published rather
            // than stale frames.
            synchronized (this) {
                posted = false;
                pending.clear();
                frames.clear();
            }
            publish();
            log.accept("Overlay window snapshot", error);
        }
    }

    /**
     * Must be called while holding windowLock, since it reads live WindowState fields.
     */
    private Candidate inspectLocked(Object window)
            throws ReflectiveOperationException {
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) attrs.get(window);
        // A window counts only if it is an overlay type, has alpha above zero, is View.VISIBLE,
        // reports isVisible and has its surface shown. Failing any check returns null.
        if (!StatusBarOverlayFrames.overlayType(params.type)
                || params.alpha <= 0.0f
                || visibility.getInt(window) != View.VISIBLE
                || !(Boolean) visible.invoke(window)
                || !shown.getBoolean(animator.get(window)))
            return null;
        Rect r = (Rect) frame.invoke(window);
        StatusBarOverlayFrames.Frame candidate =
                new StatusBarOverlayFrames.Frame((Integer) display.invoke(window),
                        r.left, r.top, r.right, r.bottom);
        // The owner UID travels with the frame so thirdParty can filter it outside the locks.
        return candidate.valid()
                ? new Candidate(window, uid.getInt(window), candidate)
                : null;
    }

    private void applyCandidates(List<Candidate> candidates) {
        for (Candidate candidate : candidates) {
            if (thirdParty(candidate.ownerUid)) {
                synchronized (this) {
                    // enabled is checked again because tracking may have been turned off while the
                    // package manager was being queried.
                    if (enabled) frames.put(candidate.window, candidate.frame);
                }
            }
        }
    }

    /**
     * Decides whether a UID belongs to an ordinary installed app; each result, true or false, is
     * cached in owners.
     */
    private boolean thirdParty(int ownerUid) {
        synchronized (owners) {
            Boolean cached = owners.get(ownerUid);
            if (cached != null) return cached;
        }
        // The UID is taken modulo the per-user range, and values from 10000 up are app UIDs. For
        // example, 1010123 % 100000 = 10123 passes, while 1000 fails at once.
        boolean valid = ownerUid % 100000 >= 10000;
        if (valid && context != null) {
            try {
                String[] packages = context.getPackageManager()
                        .getPackagesForUid(ownerUid);
                // The UID is rejected if any of its packages is this module, systemui, or a system
                // or updated system app.
                if (packages == null || packages.length == 0) valid = false;
                else for (String packageName : packages) {
                    ApplicationInfo application = context.getPackageManager()
                            .getApplicationInfo(packageName, 0);
                    if ("dev.ralrolio.flymemod".equals(packageName)
                            || "com.android.systemui".equals(packageName)
                            || (application.flags
                            & (ApplicationInfo.FLAG_SYSTEM
                            | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                        valid = false;
                }
            } catch (Exception error) {
                // Any lookup failure, such as a package that vanished, counts as not third-party
                // and is cached like any other answer.
                valid = false;
            }
        }
        synchronized (owners) {
            owners.put(ownerUid, valid);
        }
        return valid;
    }

    /**
     * Does nothing until initialize has stored a context. The snapshot is built under this lock,
     * so it always matches the frames map at one point in time.
     */
    private void publish() {
        Context publishContext = context;
        if (publishContext == null) return;
        final String snapshot;
        synchronized (this) {
            String value = enabled
                    ? StatusBarOverlayFrames.encode(frames.values()) : "";
            if (value.equals(published)) return;
            published = value;
            snapshot = value;
        }
        ioExecutor.execute(() -> {
            try {
                Settings.Global.putString(publishContext.getContentResolver(),
                        StatusBarOverlayFrames.KEY, snapshot);
            } catch (RuntimeException error) {
                log.accept("Overlay snapshot publication", error);
            }
        });
    }

    /**
     * Searches the class and then each superclass for the declared field, makes it accessible, and
     * throws only after the whole chain has been checked.
     */
    static Field field(Class<?> type, String name)
            throws NoSuchFieldException {
        for (Class<?> current = type; current != null;
             current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * An inspected window, held between the locked pass and the unlocked owner check.
     */
    private record Candidate(Object window, int ownerUid,
                             StatusBarOverlayFrames.Frame frame) {
    }
}
