/*
 * Makes visible pinned Tasks touchable within their visible bounds and ties the pin-window
 * controller's drag, fling and restore handlers to one chosen Task instead of whatever the
 * controller treats as top. install stores the loader, hook installer and deoptimize callback.
 * installHooks then runs once, either at once or when a preference change first turns the limit
 * on. Scoped calls set a per-thread (controller, Task) pair and raise a shared depth counter.
 * While these are set, the top-root-task lookup returns that Task and handler messages carry its
 * ID, so the later dispatch can set the scope again. Reflective failures go to report, which logs
 * only the first one.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Keeps retained Flyme pin-window Tasks touchable at their visible bounds and
 * scopes the native pin-window gesture handlers to the targeted Task.
 */
final class SmallWindowInputHooks {
    private static final String WM = "com.android.server.wm.";

    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    /**
     * Read by every hook on each call, so turning the preference off stops the extra behaviour
     * without removing any hook.
     */
    private volatile boolean limitEnabled;
    /**
     * Kept between 1 and 6 by readPrefs; caps how many pins pins() collects.
     */
    private volatile int limitCount = 3;
    /**
     * Shared by all threads, so a nonzero value only means some scope is open somewhere; each
     * check also reads the thread-local target before acting.
     */
    private final AtomicInteger activeTargetDepth = new AtomicInteger();
    /**
     * A null key, as delivered when preferences are cleared, is handled like a change to either
     * limit key; hooks are installed the first time the limit is seen enabled and are never
     * removed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (prefs, key) -> {
        if (key != null && !"small_window_limit_enabled".equals(key)
                && !"small_window_limit".equals(key)) return;
        readPrefs();
        // hooksInstalled is read here without the lock; installHooks checks it again while
        // synchronized.
        if (limitEnabled && !this.hooksInstalled) {
            try {
                installHooks();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                report(e);
            }
        }
    };
    /**
     * Until install runs, savedLoader is null and installHooks returns at once, so a preference
     * change before install does nothing.
     */
    private ClassLoader savedLoader;
    private SignalHooks.Installer savedInstaller;
    private Consumer<Method> savedDeoptimize;
    private boolean hooksInstalled;

    private Class<?> floatInfoClass;
    private Class<?> pinInfo;
    /**
     * Reflective handles filled in by installHooks; the hooks that use them are registered only
     * after they are all set.
     */
    private Method count, child, asTask, taskArea, position;
    private Method visible, windowRoot, windowInfo, subtype, hidden, bounds;
    private Field controllerArea, controllerWms, globalLock;
    private Method reparent, show, deferBack, mode;
    private Field handle, replaceCrop, touchRegion;
    private Method clearCrop, layout;
    /**
     * Guards report so that only the first failure is logged.
     */
    private boolean reported;

    SmallWindowInputHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
        readPrefs();
    }

    private void readPrefs() {
        limitEnabled = preferences.getBoolean("small_window_limit_enabled", false);
        // Clamps the stored count, for example 10 becomes 6 and 0 becomes 1; a missing key gives
        // 3.
        limitCount = Math.max(1, Math.min(6, preferences.getInt("small_window_limit", 3)));
    }

    /**
     * Registers the preference listener even when the limit is off, so enabling it later installs
     * the hooks.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        savedLoader = loader;
        savedInstaller = installer;
        savedDeoptimize = deoptimize;
        preferences.registerOnSharedPreferenceChangeListener(changes);
        if (limitEnabled) installHooks();
    }

    /**
     * hooksInstalled is set before any class or member lookup, so if a lookup throws here, every
     * later call still returns at the first line and the exception goes to the caller.
     */
    private synchronized void installHooks() throws ReflectiveOperationException {
        if (hooksInstalled || savedLoader == null) return;
        hooksInstalled = true;
        ClassLoader loader = savedLoader;
        SignalHooks.Installer installer = savedInstaller;
        Consumer<Method> deoptimize = savedDeoptimize;
        Class<?> container = loader.loadClass(WM + "WindowContainer");
        Class<?> task = loader.loadClass(WM + "Task");
        Class<?> area = loader.loadClass(WM + "TaskDisplayArea");
        Class<?> window = loader.loadClass(WM + "WindowState");
        Class<?> transaction = loader.loadClass("android.view.SurfaceControl$Transaction");
        Class<?> surface = loader.loadClass("android.view.SurfaceControl");
        Class<?> consumer = loader.loadClass(WM + "InputConsumerImpl");
        Class<?> inputHandle = loader.loadClass("android.view.InputWindowHandle");
        Class<?> base = loader.loadClass(WM + "FlymeWindowControllerBase");
        Class<?> ext = loader.loadClass(WM + "FlymeTaskExt");
        deferBack = accessible(ext.getDeclaredMethod("isDeferBack", task));
        floatInfoClass = loader.loadClass(WM + "FlymeFloatWindowInfo");
        mode = accessible(task.getMethod("getWindowingMode"));
        pinInfo = loader.loadClass(WM + "FlymePinWindowInfo");
        count = container.getMethod("getChildCount");
        child = container.getMethod("getChildAt", int.class);
        asTask = container.getMethod("asTask");
        taskArea = container.getMethod("getDisplayArea");
        visible = container.getMethod("isVisibleRequested");
        windowRoot = window.getMethod("getRootTask");
        windowInfo = accessible(ext.getDeclaredMethod("getWindowInfo", task));
        subtype = accessible(ext.getDeclaredMethod("getWindowSubtype", container));
        hidden = accessible(floatInfoClass.getDeclaredMethod("isHidden"));
        bounds = accessible(floatInfoClass.getDeclaredMethod("getVisibleBound"));
        position = area.getMethod("positionChildAt", int.class, container, boolean.class);
        controllerArea = field(base, "mTaskDisplayArea");
        controllerWms = field(base, "mWindowManager");
        globalLock = field(loader.loadClass(WM + "WindowManagerService"), "mGlobalLock");
        handle = field(consumer, "mWindowHandle");
        replaceCrop = inputHandle.getField("replaceTouchableRegionWithCrop");
        touchRegion = inputHandle.getField("touchableRegion");
        clearCrop = inputHandle.getMethod("setTouchableRegionCrop", surface);
        layout = accessible(consumer.getDeclaredMethod("layout", transaction, Rect.class));
        reparent = accessible(consumer.getDeclaredMethod("reparent", transaction, container));
        show = accessible(consumer.getDeclaredMethod("show", transaction, int.class));
        // Suppresses access checks for the public members too, since all of them are later called
        // through invoke.
        for (Method method : new Method[]{count, child, asTask, taskArea,
                visible, windowRoot, position}) method.setAccessible(true);

        Class<?> inject = loader.loadClass(WM + "FlymeWindowManagerInjectImpl");
        Class<?> result = loader.loadClass("flyme.hook.Inject$ResultOne");
        Field arg1 = result.getField("arg1");
        Method accept = inject.getDeclaredMethod("injectInputMonitorAcceptWindow",
                result, consumer, transaction, window);
        // Arguments are result, consumer, transaction and window. The touch region is applied only
        // when the original implementation turned a pending TRUE in arg1 to FALSE. The region is
        // built from the display area of the window's root Task.
        installer.hook(inject.getName(), accept.getName(), chain -> {
            boolean pending = Boolean.TRUE.equals(arg1.get(chain.getArg(0)));
            Object value = chain.proceed();
            if (enabled() && pending && Boolean.FALSE.equals(arg1.get(chain.getArg(0)))) {
                try {
                    Object root = windowRoot.invoke(chain.getArg(3));
                    if (root != null) {
                        updateRegion(chain.getArg(1), chain.getArg(2), taskArea.invoke(root));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    report(e);
                }
            }
            return value;
        }, result, consumer, transaction, window);

        Class<?> pin = loader.loadClass(WM + "FlymePinWindowControllerImpl");
        Method input = pin.getDeclaredMethod("onInputEvent", android.view.InputEvent.class);
        // Only DOWN, UP and CANCEL are handled; moves and every other event pass straight to the
        // original.
        installer.hook(pin.getName(), input.getName(), chain -> {
            if (!limitEnabled) return chain.proceed();
            Object event = chain.getArg(0);
            if (!(event instanceof android.view.MotionEvent)) return chain.proceed();
            android.view.MotionEvent motion = (android.view.MotionEvent) event;
            int action = motion.getActionMasked();
            boolean down = action == android.view.MotionEvent.ACTION_DOWN;
            boolean finish = action == android.view.MotionEvent.ACTION_UP
                    || action == android.view.MotionEvent.ACTION_CANCEL;
            if (!down && !finish) return chain.proceed();
            Object controller = chain.getThisObject();
            Object lock;
            Object first;
            try {
                // The lock is the window manager's global lock, reached through the controller's
                // mWindowManager field; if it cannot be read, the original runs without any
                // targeting.
                lock = globalLock.get(controllerWms.get(controller));
                first = controllerArea.get(controller);
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
                return chain.proceed();
            }
            synchronized (lock) {
                try {
                    // On DOWN, the topmost counted pin under the raw touch point is recorded as
                    // the drag target (null included) and, if found, moved to the top of the
                    // display area by positioning it at the current child count.
                    if (limitEnabled && down) {
                        List<Pin> ordered = pins(first);
                        Object selected = hit(ordered, motion.getRawX(), motion.getRawY());
                        SmallWindowDragOrder.begin(first, selected);
                        if (selected != null) position.invoke(first,
                                ((Number) count.invoke(first)).intValue(), selected, true);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    report(e);
                }
                // The original handler always runs, inside the lock; on UP or CANCEL the drag
                // record is ended afterwards, and if it had a Task, the topmost eligible expanded
                // Task is raised again.
                try {
                    return chain.proceed();
                } finally {
                    if (finish) {
                        Object selected = SmallWindowDragOrder.end(first);
                        try {
                            if (limitEnabled && selected != null) restoreExpanded(first);
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            report(e);
                        }
                    }
                }
            }
        }, InputEvent.class);
        // Hands the hooked methods, plus the input monitor's per-window accept, to the deoptimize
        // callback supplied to install.
        deoptimize.accept(accept);
        deoptimize.accept(input);
        deoptimize.accept(loader.loadClass(WM + "InputMonitor$UpdateInputForAllWindowsConsumer")
                .getDeclaredMethod("accept", window));
        installTaskRestore(pin, base, task, transaction, installer, deoptimize);
        log.accept("Flyme retained pin-window touch regions and native gesture targeting registered", null);
    }

    /**
     * Builds the Task scoping. A thread-local target with activeTargetDepth marks the current
     * Task. Outgoing messages are tagged with its ID and incoming tagged messages set it again.
     * fling and moveWindowModeBound resolve it from their first argument. The top-root-task lookup
     * answers with it while a scope is open.
     */
    private void installTaskRestore(Class<?> pin, Class<?> base, Class<?> task,
            Class<?> transaction, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Method restore = pin.getDeclaredMethod("switchPinTaskToMinimizeModeIfNeed",
                task, boolean.class);
        Method dispatch = accessible(pin.getDeclaredMethod("onHandleMessage",
                Handler.class, Message.class));
        Method top = base.getDeclaredMethod("getTopWindowModeRootTask");
        Method parent = accessible(task.getMethod("getParent"));
        Field handlerField = field(base, "mHandler");
        // Holds {controller, Task}; thread-local, so a scope opened on one thread is never seen by
        // another.
        ThreadLocal<Object[]> target = new ThreadLocal<>();
        Method resolveTarget = accessible(base.getDeclaredMethod("getWindowModeRootTask", int.class));
        Field taskId = field(task, "mTaskId");
        final String targetKey = "dev.example.flymemod.pin_task";

        // While a target is active, tag messages sent to that controller's
        // handler with the target Task ID so the later dispatch can restore it.
        installer.hook(Handler.class.getName(), "sendMessageAtTime", chain -> {
            // The identity check means only messages sent to the targeted controller's own
            // mHandler are tagged, and getData creates the Bundle when the message has none.
            Object[] selected = target.get();
            if (activeTargetDepth.get() != 0 && selected != null
                    && handlerField.get(selected[0]) == chain.getThisObject()) {
                ((Message) chain.getArg(0)).getData().putInt(targetKey,
                        taskId.getInt(selected[1]));
            }
            return chain.proceed();
        }, Message.class, long.class);

        // peekData does not create a Bundle, so untagged messages and IDs of 0 or below pass
        // unchanged. If the ID no longer resolves to a Task, the message is dropped and the
        // original never runs.
        installer.hook(pin.getName(), "onHandleMessage", chain -> {
            Message message = (Message) chain.getArg(1);
            Bundle data = message.peekData();
            int id = data != null ? data.getInt(targetKey, 0) : 0;
            if (id <= 0) return chain.proceed();
            Object controller = chain.getThisObject();
            Object lock = globalLock.get(controllerWms.get(controller));
            synchronized (lock) {
                Object selected = resolveTarget.invoke(controller, id);
                if (selected == null) return null;
                // The previous pair is saved and put back in finally, so nested scopes on one
                // thread unwind correctly.
                Object[] previous = target.get();
                target.set(new Object[]{controller, selected});
                activeTargetDepth.incrementAndGet();
                try {
                    return chain.proceed();
                } finally {
                    activeTargetDepth.decrementAndGet();
                    if (previous == null) target.remove();
                    else target.set(previous);
                }
            }
        }, Handler.class, Message.class);

        // Scope the drag and fling handlers to the Task whose ID they receive.
        for (String methodName : new String[]{"fling", "moveWindowModeBound"}) {
            // The lists must match the declared parameter types exactly; in both methods the first
            // int is the Task ID.
            Class<?>[] parameters = methodName.equals("fling")
                    ? new Class<?>[]{int.class, float.class, float.class,
                        Rect.class, Point.class}
                    : new Class<?>[]{int.class, Rect.class, float[].class,
                        float[].class, boolean.class, boolean.class};
            Method method = pin.getDeclaredMethod(methodName, parameters);
            installer.hook(pin.getName(), methodName, chain -> {
                int id = (Integer) chain.getArg(0);
                if (!enabled() || id <= 0) return chain.proceed();
                Object controller = chain.getThisObject();
                Object lock = globalLock.get(controllerWms.get(controller));
                synchronized (lock) {
                    Object selected = resolveTarget.invoke(controller, id);
                    // When the ID no longer resolves, the original is skipped: fling reports FALSE
                    // and moveWindowModeBound returns null.
                    if (selected == null) return methodName.equals("fling")
                            ? Boolean.FALSE : null;
                    Object[] previous = target.get();
                    target.set(new Object[]{controller, selected});
                    activeTargetDepth.incrementAndGet();
                    try {
                        return chain.proceed();
                    } finally {
                        activeTargetDepth.decrementAndGet();
                        if (previous == null) target.remove();
                        else target.set(previous);
                    }
                }
            }, parameters);
            deoptimize.accept(method);
        }

        // Both of these framework paths end in sendMessageAtTime, which carries the tagging hook.
        deoptimize.accept(Handler.class.getDeclaredMethod("sendMessageDelayed",
                Message.class, long.class));
        deoptimize.accept(Message.class.getDeclaredMethod("sendToTarget"));

        // While a scope for this controller is open, the original lookup is never used. The
        // targeted Task is returned only if it still has a parent and its windowing mode is 12,
        // otherwise null.
        installer.hook(base.getName(), top.getName(), chain -> {
            if (activeTargetDepth.get() == 0) return chain.proceed();
            Object[] selected = target.get();
            if (selected == null || selected[0] != chain.getThisObject()) return chain.proceed();
            Object selectedTask = selected[1];
            return parent.invoke(selectedTask) != null
                    && ((Integer) mode.invoke(selectedTask)).intValue() == 12
                    ? selectedTask : null;
        });
        // When enabled and the Task has window info, this replaces the original: the visible
        // bounds are copied now, before the post, and the restore runs later on the controller's
        // handler thread.
        installer.hook(pin.getName(), restore.getName(), chain -> {
            if (!enabled()) return chain.proceed();
            Object controller = chain.getThisObject();
            Object selected = chain.getArg(0);
            Object info = windowInfo.invoke(null, selected);
            if (info == null) return chain.proceed();
            Rect from = new Rect((Rect) bounds.invoke(info));
            boolean minimize = (Boolean) chain.getArg(1);
            // Dispatch the restore message on the controller's handler with the
            // requested Task set as the active target.
            Handler handler = (Handler) handlerField.get(controller);
            handler.post(() -> {
                Object[] previous = target.get();
                target.set(new Object[]{controller, selected});
                activeTargetDepth.incrementAndGet();
                // Message what 6 with arg1 holding the minimize flag and obj the starting bounds;
                // it is passed straight to onHandleMessage, not sent, so the sendMessageAtTime tag
                // is never added.
                Message message = Message.obtain(handler, 6, minimize ? 1 : 0, 0, from);
                try {
                    dispatch.invoke(controller, handler, message);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    report(e);
                } finally {
                    // The message was never enqueued, so it is recycled here once the dispatch
                    // returns.
                    message.recycle();
                    activeTargetDepth.decrementAndGet();
                    if (previous == null) target.remove();
                    else target.set(previous);
                }
            });
            // The caller gets null at once, before the posted restore has run.
            return null;
        }, task, boolean.class);
        deoptimize.accept(dispatch);
        deoptimize.accept(pin.getDeclaredMethod("updateWindowModeShowStateInner",
                task, transaction, boolean.class));
    }

    private boolean enabled() {
        return limitEnabled;
    }

    /**
     * Scans from the top child down, skipping invisible and non-expanded Tasks. Deferred-back
     * Tasks are skipped too and the search continues below them. The first remaining Task is moved
     * to the top and the scan stops.
     */
    private void restoreExpanded(Object area) throws ReflectiveOperationException {
        for (int i = ((Number) count.invoke(area)).intValue() - 1; i >= 0; i--) {
            Object child = asTask.invoke(this.child.invoke(area, i));
            if (child == null || !Boolean.TRUE.equals(visible.invoke(child))) {
                continue;
            }
            if (!SmallWindowLimitHooks.expandedMode(
                    ((Number) mode.invoke(child)).intValue())) continue;
            if (!Boolean.TRUE.equals(deferBack.invoke(null, child))) {
                // Move the topmost visible expanded Task back to the top.
                position.invoke(area, Integer.MAX_VALUE, child, false);
                break;
            }
        }
    }

    /**
     * Children are read from top to bottom, so the list's first pin is the topmost. A pin counts
     * toward limitCount only when it is added, so pins with empty bounds do not use up a slot.
     * With limit 3 and five visible pins, only the top three are returned.
     */
    private List<Pin> pins(Object area) throws ReflectiveOperationException {
        List<Pin> result = new ArrayList<>();
        if (area == null) return result;
        int limit = limitCount;
        for (int i = ((Number) count.invoke(area)).intValue() - 1;
                i >= 0 && result.size() < limit; i--) {
            Object child = asTask.invoke(this.child.invoke(area, i));
            if (child == null || !Boolean.TRUE.equals(visible.invoke(child))) {
                continue;
            }
            Object info = windowInfo.invoke(null, child);
            if (!pinInfo.isInstance(info) || Boolean.TRUE.equals(hidden.invoke(info))) continue;
            // Only pins with subtype 0 are counted.
            if (((Number) subtype.invoke(null, child)).intValue() != 0) continue;
            Rect pinBounds = new Rect((Rect) bounds.invoke(info));
            if (!pinBounds.isEmpty()) result.add(new Pin(child, pinBounds));
        }
        return result;
    }

    /**
     * The region is the union of pin bounds, minus visible expanded float windows, plus pins
     * currently being dragged. It is shifted to be relative to its bounding frame. Example: pins
     * (100,200,300,400) and (500,200,700,400) give frame (100,200,700,400) and local rects
     * (0,0,200,200) and (400,0,600,200).
     */
    private void updateRegion(Object consumer, Object transaction, Object area)
            throws ReflectiveOperationException {
        List<Pin> pins = pins(area);
        // With no counted pins the consumer is left exactly as the original set it.
        if (pins.isEmpty()) return;
        Region region = new Region();
        for (Pin pin : pins) region.op(pin.bounds, Region.Op.UNION);

        // Cut out visible expanded float windows.
        for (int i = ((Number) count.invoke(area)).intValue() - 1; i >= 0; i--) {
            Object child = asTask.invoke(this.child.invoke(area, i));
            if (child == null || !Boolean.TRUE.equals(visible.invoke(child))) continue;
            if (!SmallWindowLimitHooks.expandedMode(
                    ((Number) mode.invoke(child)).intValue())) continue;
            Object info = windowInfo.invoke(null, child);
            if (!floatInfoClass.isInstance(info) || Boolean.TRUE.equals(hidden.invoke(info))) continue;
            region.op((Rect) bounds.invoke(info), Region.Op.DIFFERENCE);
        }

        // Pins being dragged stay fully touchable.
        for (Pin pin : pins) if (SmallWindowDragOrder.isActive(pin.task)) {
            region.op(pin.bounds, Region.Op.UNION);
        }

        Rect frame = region.getBounds();
        // The touchable region is expressed relative to the frame passed to layout below, so it is
        // moved to start at (0,0).
        region.translate(-frame.left, -frame.top);
        Object input = handle.get(consumer);
        // Removing the crop surface and clearing replaceTouchableRegionWithCrop makes the input
        // system use touchableRegion itself instead of crop bounds.
        clearCrop.invoke(input, (Object) null);
        replaceCrop.setBoolean(input, false);
        ((Region) touchRegion.get(input)).set(region);
        // The consumer is laid out over the frame, reparented under the display area and shown at
        // layer Integer.MAX_VALUE - 1, all within the caller's transaction.
        layout.invoke(consumer, transaction, frame);
        reparent.invoke(consumer, transaction, area);
        show.invoke(consumer, transaction, Integer.MAX_VALUE - 1);
    }

    /**
     * bounds is a copy made in pins(), so changing it never touches the window info's Rect.
     */
    record Pin(Object task, Rect bounds) {}

    /**
     * Returns the first match in list order, which is the topmost pin. Coordinates are floored and
     * Rect.contains excludes the right and bottom edges: x 299.7 becomes 299 and hits a right edge
     * of 300, but x 300.2 misses.
     */
    static Object hit(List<Pin> ordered, float x, float y) {
        for (Pin pin : ordered) if (pin.bounds.contains(
                (int) Math.floor(x), (int) Math.floor(y))) return pin.task;
        return null;
    }

    /**
     * Every failure after the first is dropped without logging.
     */
    private void report(Throwable error) {
        if (!reported) {
            reported = true;
            log.accept("Cannot route retained Flyme pin-window input", error);
        }
    }

    private static Method accessible(Method method) {
        method.setAccessible(true);
        return method;
    }

    /**
     * getDeclaredField finds only fields declared on this exact class, not inherited ones.
     */
    private static Field field(Class<?> type, String name)
            throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
