/*
 * Lets every running task in window mode 12 or 268 whose bounds lie entirely off-screen get its
 * own instance of the BAR controller class, up to a limit set in preferences. install resolves the
 * reflective members, finds a Context either by polling on the main thread or from a native t0
 * call, and installs hooks. While a managed controller's method runs, the hooks keep its Entry in
 * a thread-local and send the extension calls it makes to that Entry's task and mode. refresh
 * scans the running tasks, releases Entries that are no longer wanted, acquires or updates the
 * rest and then stacks their views with arrange.
 */
package dev.ralrolio.flymemod;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class WeltWindowHandles {
    private static final String BAR = "com.flyme.systemuitools.windowmode.views.A";
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private Class<?> barClass;
    private Method initialize, toggle, update, move, fling, restore, showTask;
    private Method virtualMode, bounds, rawMode;
    private Object extension;
    private Field layoutParams, rootView, barShown, controllerMode, nativePinBar;
    private Field nativeWeltBar, taskDisplay, taskConfiguration, windowConfiguration;
    /**
     * Keys are compared by identity, so the controllers' own equals and hashCode play no part. The
     * two native static controllers join this map the first time acquire meets them.
     */
    private final Map<Object, Entry> owners = new IdentityHashMap<>();
    /**
     * A task id is present here only while its Entry is bound to it. Entries released back to the
     * pool always have task 0.
     */
    private final Map<Integer, Entry> active = new HashMap<>();
    private final List<Entry> pool = new ArrayList<>();
    /**
     * Holds the Entry whose controller method is running on this thread, so the extension hooks
     * below can tell a managed call from a native one.
     */
    private final ThreadLocal<Entry> current = new ThreadLocal<>();
    /**
     * Holds the last task id reported per listener mode, or 0 when the event's first argument was
     * not TRUE. It is written from hook threads and is read only to build the log line.
     */
    private final Map<Integer, Integer> nativeTasks = new ConcurrentHashMap<>();
    /**
     * reported is shared by every error path, so only the first failure of any kind is ever
     * logged.
     */
    private boolean clearing, started, reported;
    private String lastState;

    WeltWindowHandles(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
    }

    /**
     * Every lookup before the main.post call runs before anything is posted or hooked, so a
     * missing member there aborts with no side effect. A failure after that point leaves the poll
     * and any hooks already installed in place.
     */
    void install(ClassLoader classLoader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        barClass = classLoader.loadClass(BAR);
        controllerMode = barClass.getDeclaredField("q0");
        controllerMode.setAccessible(true);
        initialize = barClass.getDeclaredMethod("t0", Context.class, int.class);
        toggle = barClass.getDeclaredMethod("b1", boolean.class);
        update = barClass.getDeclaredMethod("h1", Rect.class);
        rootView = barClass.getDeclaredField("i");
        rootView.setAccessible(true);
        layoutParams = barClass.getDeclaredField("h");
        layoutParams.setAccessible(true);
        Class<?> taskInfo = classLoader.loadClass("android.app.TaskInfo");
        taskDisplay = taskInfo.getField("displayId");
        taskConfiguration = taskInfo.getField("configuration");
        windowConfiguration = Configuration.class.getField("windowConfiguration");
        rawMode = classLoader.loadClass("android.app.WindowConfiguration")
                .getMethod("getWindowingMode");
        Class<?> extensionClass = classLoader.loadClass("flyme.view.WindowManagerExt");
        virtualMode = extensionClass.getMethod(
                "getVirtualWindowingModeByTask", int.class, int.class);
        bounds = extensionClass.getMethod(
                "getWindowModeBound", int.class, int.class, int.class);
        restore = extensionClass.getMethod(
                "goBackPreviousWindowMode", int.class, int.class, int.class);
        move = extensionClass.getMethod("moveWindowModeBound", int.class, int.class, int.class,
                Rect.class, float[].class, float[].class, boolean.class);
        fling = extensionClass.getMethod("flingWindowMode", int.class, int.class, int.class,
                float.class, float.class, Point.class);
        Method instance = extensionClass.getMethod("getInstance", Context.class);
        Class<?> windowMode = classLoader.loadClass(
                "com.flyme.systemuitools.windowmode.WindowMode");
        Field nativeBar = windowMode.getDeclaredField("o");
        nativeBar.setAccessible(true);
        nativeWeltBar = nativeBar;
        nativePinBar = windowMode.getDeclaredField("m");
        nativePinBar.setAccessible(true);
        barShown = barClass.getDeclaredField("m");
        barShown.setAccessible(true);
        showTask = extensionClass.getMethod("updateWindowModeShowState",
                int.class, int.class, int.class, boolean.class, boolean.class);
        Field contextField = barClass.getDeclaredField("f");
        contextField.setAccessible(true);
        // Retries every second until the static WindowMode field o holds a controller whose field
        // f is a non-null Context. Whichever of this poll and the t0 hook sets started first wins,
        // and the started check then ends the poll.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    return;
                }
                try {
                    Context nativeContext = (Context) contextField.get(nativeBar.get(null));
                    if (nativeContext != null) {
                        context = nativeContext;
                        extension = instance.invoke(null, context);
                        started = true;
                        log.accept("Welt handles started from native controller context", null);
                        main.removeCallbacks(tick);
                        main.post(tick);
                        return;
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    // The poll goes on even after the first failure, but later failures are not
                    // logged.
                    if (!reported) {
                        reported = true;
                        log.accept("Cannot initialize welt controller context", exception);
                    }
                }
                main.postDelayed(this, 1000L);
            }
        });
        for (Method method : windowMode.getDeclaredMethods()) {
            deoptimize.accept(method);
        }
        Class<?> textLinkListener =
                classLoader.loadClass("com.flyme.systemuitools.windowmode.utils.h");
        Field listenerMode = textLinkListener.getDeclaredField("c");
        listenerMode.setAccessible(true);
        // Looks the method up only so that a wrong signature throws here, before the hook is
        // installed.
        textLinkListener.getDeclaredMethod(
                "invoke", Object.class, Method.class, Object[].class);
        // Only watches calls. For listeners of mode 12 or 268 it records the task from
        // onStackWindowModeChanged(Boolean, Bundle) and schedules refreshes both before and after
        // the original runs. Example: (TRUE, Bundle{taskId=57}) on a 268 listener stores 268→57,
        // and (FALSE, …) stores 268→0.
        installer.hook(textLinkListener.getName(), "invoke", chain -> {
            Method listenerMethod = (Method) chain.getArg(1);
            Object[] listenerArgs = (Object[]) chain.getArg(2);
            int listenerWindowMode = listenerMode.getInt(chain.getThisObject());
            if ((listenerWindowMode == 12 || listenerWindowMode == 268)
                    && listenerArgs != null
                    && listenerMethod.getName().equals("onStackWindowModeChanged")
                    && listenerArgs.length == 2
                    && listenerArgs[1] instanceof Bundle) {
                Bundle data = (Bundle) listenerArgs[1];
                nativeTasks.put(listenerWindowMode,
                        Boolean.TRUE.equals(listenerArgs[0]) ? data.getInt("taskId") : 0);
                requestRefresh();
            }
            Object listenerResult = chain.proceed();
            if (listenerWindowMode == 12 || listenerWindowMode == 268) {
                requestRefresh();
            }
            return listenerResult;
        }, Object.class, Method.class, Object[].class);
        // One wrapper for each declared method. For a call with no receiver, the controller is
        // taken from the first argument when that argument's type is the bar class.
        for (Method method : barClass.getDeclaredMethods()) {
            installer.hook(BAR, method.getName(), chain -> {
                Object controller = chain.getThisObject();
                if (controller == null && method.getParameterCount() > 0
                        && method.getParameterTypes()[0] == barClass) {
                    controller = chain.getArg(0);
                }
                // The lookup is skipped while the feature is off, unless clear is running. Calls
                // are then passed through, apart from the t0 start path and the Intent refresh.
                Entry entry = enabled() || clearing ? owners.get(controller) : null;
                // Keeps the outer Entry so that a nested call into another controller restores it
                // in the finally block.
                Entry previous = current.get();
                if (entry != null) {
                    current.set(entry);
                }
                try {
                    // s0 never runs its original for a managed controller. A bound Entry gets a
                    // copy of its bounds, so callers cannot change Entry.bounds, and a pooled
                    // Entry gets null.
                    if (entry != null && method.getName().equals("s0")) {
                        return entry.task > 0 ? new Rect(entry.bounds) : null;
                    }
                    Object result = chain.proceed();
                    // The title is set after l0 has run, and only on controllers this class built
                    // itself. The title carries the task id.
                    if (entry != null && method.getName().equals("l0")
                            && controller != nativePinBar.get(null)
                            && controller != nativeWeltBar.get(null)) {
                        ((WindowManager.LayoutParams) layoutParams.get(controller)).setTitle(
                                "Flyme Mod Welt task " + entry.task);
                    }
                    // Second way to start: a native t0 call with mode 268 on an unmanaged
                    // controller supplies the Context.
                    if (entry == null && method.getName().equals("t0")
                            && (Integer) chain.getArg(1) == 268 && !started) {
                        context = (Context) chain.getArg(0);
                        extension = instance.invoke(null, context);
                        started = true;
                        main.post(tick);
                        log.accept("Welt handles started from native initialization", null);
                    }
                    if (method.getParameterCount() == 1
                            && method.getParameterTypes()[0] == Intent.class) {
                        requestRefresh();
                    }
                    return result;
                } finally {
                    // Without this restore, an Entry would stay on the thread after its call and
                    // send unrelated extension calls to the wrong task.
                    if (previous == null) current.remove();
                    else current.set(previous);
                }
            }, method.getParameterTypes());
            deoptimize.accept(method);
        }
        // While the feature is on and started, calls with mode 12 or 268 are dropped. reconcile
        // runs right away on the calling thread, and a refresh is also scheduled.
        installer.hook(windowMode.getName(), "M0", chain -> {
            int mode = (Integer) chain.getArg(1);
            if (enabled() && started && (mode == 12 || mode == 268)) {
                reconcile();
                requestRefresh();
                return null;
            }
            return chain.proceed();
        }, Rect.class, int.class);
        installer.hook(windowMode.getName(), "m0", chain -> {
            int mode = (Integer) chain.getArg(0);
            if (enabled() && started && (mode == 12 || mode == 268)) {
                reconcile();
                requestRefresh();
                return null;
            }
            return chain.proceed();
        }, int.class, boolean.class, long.class);
        // While the feature is on and started, o0 is always dropped and replaced by a refresh
        // request.
        installer.hook(windowMode.getName(), "o0", chain -> {
            if (enabled() && started) {
                requestRefresh();
                return null;
            }
            return chain.proceed();
        }, Rect.class, Rect.class);
        // Re-issues the show-state change through the five-argument overload for the Entry's task,
        // passing the original boolean and false. An Entry with task 0 falls through to the
        // original.
        installer.hook(extensionClass.getName(), "updateWindowModeShowState", chain -> {
            Entry entry = current.get();
            if (entry != null && entry.task > 0) {
                showTask.invoke(extension, 0, entry.task, entry.mode, chain.getArg(1), false);
                requestRefresh();
                return null;
            }
            return chain.proceed();
        }, int.class, boolean.class);
        // The listener is kept in a field because SharedPreferences does not hold a strong
        // reference to registered listeners.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChanges);
        // The three-int signature of the call sent on matches the hooked one, so current is
        // cleared first. The re-entered hook then proceeds to the original instead of recursing,
        // and the finally block puts the Entry back.
        installer.hook(extensionClass.getName(), "goBackPreviousWindowMode", chain -> {
            Entry entry = current.get();
            if (entry == null) {
                return chain.proceed();
            }
            current.remove();
            try {
                restore.invoke(extension, 0, entry.task, entry.mode);
            } finally {
                current.set(entry);
            }
            return null;
        }, int.class, int.class, int.class);
        // Sent to the seven-argument overload, which is not hooked, so no guard against re-entry
        // is needed. The float arrays are passed as null.
        installer.hook(extensionClass.getName(), "moveWindowModeBound", chain -> {
            Entry entry = current.get();
            if (entry == null) {
                return chain.proceed();
            }
            move.invoke(extension, 0, entry.task, entry.mode,
                    chain.getArg(1), null, null, chain.getArg(2));
            return null;
        }, int.class, Rect.class, boolean.class);
        // Both fling overloads go to the six-argument one, which is not hooked. This one keeps all
        // three of its arguments.
        installer.hook(extensionClass.getName(), "flingWindowMode", chain -> {
            Entry entry = current.get();
            if (entry == null) {
                return chain.proceed();
            }
            fling.invoke(extension, 0, entry.task, entry.mode,
                    chain.getArg(0), chain.getArg(1), chain.getArg(2));
            return null;
        }, float.class, float.class, Point.class);
        // The leading int of this overload is dropped and replaced by the Entry's task and mode.
        installer.hook(extensionClass.getName(), "flingWindowMode", chain -> {
            Entry entry = current.get();
            if (entry == null) {
                return chain.proceed();
            }
            fling.invoke(extension, 0, entry.task, entry.mode,
                    chain.getArg(1), chain.getArg(2), chain.getArg(3));
            return null;
        }, int.class, float.class, float.class, Point.class);
        log.accept("Persistent per-task native bar controllers registered", null);
    }

    /**
     * This method reads context without a check, so it may run only after started is set. Every
     * caller checks started first, except the first tick, which is posted only after started is
     * set.
     */
    private void refresh() throws ReflectiveOperationException {
        boolean enabled = preferences.getBoolean("small_window_limit_enabled", false);
        PowerManager power = context.getSystemService(PowerManager.class);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // Any one of these conditions releases every Entry: the feature is off, the screen is not
        // interactive, or the keyguard is locked.
        if (!enabled || !power.isInteractive() || keyguard.isKeyguardLocked()) {
            clear();
            return;
        }
        // Clamped to 1..6 with a default of 3, so a stored 9 gives 6 and a stored 0 gives 1.
        int limit = Math.max(1, Math.min(6,
                preferences.getInt("small_window_limit", 3)));
        List<Integer> edgeTasks = new ArrayList<>();
        Map<Integer, Rect> rectangles = new HashMap<>();
        Map<Integer, Integer> desiredModes = new HashMap<>();
        Point display = new Point();
        context.getSystemService(WindowManager.class)
                .getDefaultDisplay().getRealSize(display);
        // Tasks are taken in the order getRunningTasks returns them, at most 100. Once the limit
        // is reached, later matching tasks get no controller.
        for (ActivityManager.RunningTaskInfo task : context
                .getSystemService(ActivityManager.class).getRunningTasks(100)) {
            if ((Integer) taskDisplay.get(task) != 0) {
                continue;
            }
            // A task is kept only if its raw windowing mode is 12, its virtual mode is 12 or 268,
            // and its bounds are hidden.
            int nativeMode = (Integer) rawMode.invoke(
                    windowConfiguration.get(taskConfiguration.get(task)));
            if (nativeMode != 12) {
                continue;
            }
            int mode = (Integer) virtualMode.invoke(extension, 0, task.taskId);
            if (mode != 12 && mode != 268) {
                continue;
            }
            Rect rectangle = (Rect) bounds.invoke(extension, 0, task.taskId, mode);
            // With a display width of 1080, left 1100 counts as hidden and so does right 0. Left
            // -10 with right 790 does not.
            if (rectangle == null || rectangle.isEmpty()
                    || !isEdgeHidden(rectangle.left, rectangle.right, display.x)) {
                continue;
            }
            desiredModes.put(task.taskId, mode);
            edgeTasks.add(task.taskId);
            rectangles.put(task.taskId, new Rect(rectangle));
            if (edgeTasks.size() >= limit) {
                break;
            }
        }
        // nativeTasks is part of the string, so listener events also produce a new log line.
        String identity = "tasks=" + edgeTasks + ", native=" + nativeTasks
                + ", limit=" + limit;
        if (!identity.equals(lastState)) {
            lastState = identity;
            log.accept("Welt handles: " + identity, null);
        }
        // Iterates over a copy because release removes keys from active.
        for (Integer task : new ArrayList<>(active.keySet())) {
            if (!edgeTasks.contains(task)) {
                release(task);
            }
        }
        for (Integer task : edgeTasks) {
            Entry entry = active.get(task);
            if (entry == null) {
                entry = acquire(desiredModes.get(task));
                entry.task = task;
                entry.mode = desiredModes.get(task);
                // Field q0 is set before h1 is called. A pooled Entry may have been created with
                // t0 for the other mode, and this overwrite covers that case.
                controllerMode.setInt(entry.controller, entry.mode);
                entry.bounds.set(rectangles.get(task));
                active.put(task, entry);
                // A new Entry calls h1 only when field m is false. An existing Entry calls h1
                // again when its mode, its bounds or field m differ.
                if (!(boolean) barShown.get(entry.controller)) {
                    update.invoke(entry.controller, entry.bounds);
                }
            } else {
                if (entry.mode != desiredModes.get(task)
                        || !entry.bounds.equals(rectangles.get(task))
                        || !(boolean) barShown.get(entry.controller)) {
                    entry.mode = desiredModes.get(task);
                    controllerMode.setInt(entry.controller, entry.mode);
                    entry.bounds.set(rectangles.get(task));
                    update.invoke(entry.controller, entry.bounds);
                }
            }
        }
        // Stacking follows the same order as edgeTasks, so earlier tasks keep their preferred
        // slots.
        arrange(edgeTasks);
    }

    /**
     * The order of choice is: the native static controller for the mode (m for 12, o otherwise),
     * then that controller again if it is idle, then the most recently pooled Entry. Only when all
     * of these fail is a new controller built and passed through t0(context, mode).
     */
    private Entry acquire(int mode) throws ReflectiveOperationException {
        Object nativeController = mode == 12 ? nativePinBar.get(null) : nativeWeltBar.get(null);
        Entry nativeEntry = owners.get(nativeController);
        // A native controller seen for the first time is used as it is, without t0.
        if (nativeEntry == null) {
            nativeEntry = new Entry(nativeController);
            owners.put(nativeController, nativeEntry);
            return nativeEntry;
        }
        if (nativeEntry.task == 0) {
            // Takes the idle native Entry out of the pool, so the same Entry can never be both
            // pooled and active.
            pool.remove(nativeEntry);
            return nativeEntry;
        }
        if (!pool.isEmpty()) {
            return pool.remove(pool.size() - 1);
        }
        Entry entry = new Entry(barClass.getDeclaredConstructor().newInstance());
        owners.put(entry.controller, entry);
        initialize.invoke(entry.controller, context, mode);
        return entry;
    }

    private boolean enabled() {
        return preferences.getBoolean("small_window_limit_enabled", false);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanges =
            (preferences, key) -> requestRefresh();

    /**
     * Safe to call from any thread. Repeated requests collapse into one tick, and settled always
     * runs 350 ms after the latest request.
     */
    private void requestRefresh() {
        // Refresh on the next loop, then reconcile once more after the
        // window state has had time to settle.
        main.post(() -> {
            if (!started) return;
            main.removeCallbacks(tick);
            main.post(tick);
            main.removeCallbacks(settled);
            main.postDelayed(settled, 350);
        });
    }

    /**
     * settled is a separate Runnable, so removeCallbacks on tick never cancels it and the reverse
     * is also true.
     */
    private final Runnable settled = () -> reconcile();

    private void reconcile() {
        try {
            refresh();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!reported) {
                reported = true;
                log.accept("Cannot reconcile native task bars", exception);
            }
        }
    }

    /**
     * The task must be a key of active. task is set to 0 before b1(false) runs, so hooks fired
     * during the toggle get null from s0 and let show-state updates through to the original.
     */
    private void release(int task) throws ReflectiveOperationException {
        Entry entry = active.get(task);
        entry.task = 0;
        toggle.invoke(entry.controller, false);
        entry.bounds.setEmpty();
        active.remove(task);
        pool.add(entry);
    }

    private void clear() throws ReflectiveOperationException {
        // While this flag is set, the hooks still resolve Entries with the feature off, so calls
        // made during b1(false) still reach each controller's own task.
        clearing = true;
        try {
            for (Integer task : new ArrayList<>(active.keySet())) {
                release(task);
            }
        } finally {
            clearing = false;
        }
    }

    /**
     * Each attached root view gets a vertical slot near its current y. The layout is updated only
     * when y changes, and each placed view is recorded so the next one avoids it.
     */
    private void arrange(List<Integer> tasks) throws ReflectiveOperationException {
        Point display = new Point();
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        windowManager.getDefaultDisplay().getRealSize(display);
        List<Rect> occupied = new ArrayList<>();
        // Eight density-independent pixels. At density 2.75 the gap is Math.round(22.0) = 22 px.
        int gap = Math.round(8 * context.getResources().getDisplayMetrics().density);
        for (Integer task : tasks) {
            Entry entry = active.get(task);
            View root = (View) rootView.get(entry.controller);
            if (root == null || !root.isAttachedToWindow()) {
                continue;
            }
            WindowManager.LayoutParams params =
                    (WindowManager.LayoutParams) root.getLayoutParams();
            int height = params.height;
            int top = findSlot(params.y, height, display.y, gap,
                    entry.bounds.left < 0, occupied);
            if (params.y != top) {
                params.y = top;
                windowManager.updateViewLayout(root, params);
            }
            // The recorded rect takes left and right from the task bounds, so findSlot decides its
            // side from bounds.left < 0.
            occupied.add(new Rect(entry.bounds.left, top,
                    entry.bounds.right, top + height));
        }
    }

    /**
     * Touching an edge counts as hidden: right 0, or left equal to displayWidth.
     */
    static boolean isEdgeHidden(int left, int right, int displayWidth) {
        return left >= displayWidth || right <= 0;
    }

    /**
     * Clamps preferred into [gap, displayHeight-height-gap], then searches outward in steps of
     * height+gap, trying below before above. It returns the first spot at least gap away from
     * every occupied rect on the same side, or the clamped start if none is free. Example: height
     * 200, gap 22, display 2400, preferred 1000, occupied 1000..1200 on the same side. Offset 0
     * collides, and offset 222 gives 1222, which is free.
     */
    static int findSlot(int preferred, int height, int displayHeight,
            int gap, boolean leftSide, List<Rect> occupied) {
        int min = gap;
        // max never falls below min, even when height is close to or above the display height.
        int max = Math.max(min, displayHeight - height - gap);
        int start = Math.max(min, Math.min(max, preferred));
        for (int offset = 0; offset <= displayHeight;
                offset += Math.max(1, height + gap)) {
            for (int candidate : new int[]{start + offset, start - offset}) {
                if (candidate < min || candidate > max) continue;
                boolean free = true;
                for (Rect area : occupied) {
                    if ((area.left < 0) != leftSide) continue;
                    if (candidate < area.bottom + gap
                            && candidate + height + gap > area.top) {
                        free = false;
                        break;
                    }
                }
                if (free) return candidate;
            }
        }
        return start;
    }

    /**
     * Posted only once started is set, and run again through requestRefresh.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                refresh();
            } catch (ReflectiveOperationException | RuntimeException exception) {
                if (!reported) {
                    reported = true;
                    log.accept("Cannot update per-task welt handles", exception);
                }
            }
        }
    };

    /**
     * Task 0 marks an idle or pooled Entry. bounds is changed in place and shared with the hooks.
     */
    private static final class Entry {
        final Object controller;
        int task, mode;
        final Rect bounds = new Rect();

        Entry(Object controller) {
            this.controller = controller;
        }
    }
}
