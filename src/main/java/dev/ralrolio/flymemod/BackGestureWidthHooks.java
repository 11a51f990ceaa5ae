/*
 * Overrides the back-gesture edge widths of SystemUI's EdgeBackGestureHandler through reflection
 * and method hooks. The constructor resolves every field and method up front, so a missing member
 * fails construction rather than a later hook. The hooks on resource updates, touch-region checks
 * and down events each reload settings from the handler's context, record the handler, and call
 * apply, taking the handler's monitor on the touch paths. apply writes the configured width into
 * both edge fields and derives the ML enable width from a per-handler native value kept in a weak
 * map. refresh later asks every recorded handler to rerun updateCurrentUserResources on its
 * UI-thread executor.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class BackGestureWidthHooks {
    private static final String OWNER = "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler";
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled, removeSmart;
    private final IntSupplier widthDp;
    private final BiConsumer<String, Throwable> log;
    private final Field context, left, right, mlWidth, uiThread;
    private final Method executor, update;
    /**
     * Each handler's ML width as SystemUI itself computed it: replaced after every
     * updateCurrentUserResources, otherwise captured once by the first apply. Weak keys let
     * discarded handlers drop out; the map is synchronized because hooks write it while refresh
     * reads handlers.
     */
    private final Map<Object, Integer> nativeMlWidths =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Every handler seen by any hook, used by refresh; the Boolean value is always true.
     */
    private final Map<Object, Boolean> handlers =
            Collections.synchronizedMap(new WeakHashMap<>());

    BackGestureWidthHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, IntSupplier widthDp, BooleanSupplier removeSmart,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.widthDp = widthDp;
        this.removeSmart = removeSmart;
        this.log = log;
        // getDeclaredField throws if any member is missing, so no hook is installed against an
        // incompatible class.
        var type = loader.loadClass(OWNER);
        context = type.getDeclaredField("mContext");
        context.setAccessible(true);
        left = type.getDeclaredField("mEdgeWidthLeft");
        left.setAccessible(true);
        right = type.getDeclaredField("mEdgeWidthRight");
        right.setAccessible(true);
        mlWidth = type.getDeclaredField("mMLEnableWidth");
        mlWidth.setAccessible(true);
        uiThread = type.getDeclaredField("mUiThreadContext");
        uiThread.setAccessible(true);
        executor = uiThread.getType().getMethod("getExecutor");
        update = type.getMethod("updateCurrentUserResources");
        // Only checks that isWithinTouchRegion(MotionEvent) exists; the result is not kept.
        type.getDeclaredMethod("isWithinTouchRegion", MotionEvent.class);
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        // Settings load before proceed; after SystemUI recomputes its widths, the fresh ML width
        // overwrites the recorded native value, and apply then replaces the fields.
        installer.hook(OWNER, "updateCurrentUserResources", chain -> {
            var owner = chain.getThisObject();
            settings.accept((Context) context.get(owner));
            var result = chain.proceed();
            nativeMlWidths.put(owner, mlWidth.getInt(owner));
            handlers.put(owner, true);
            apply(owner);
            return result;
        });
        // With the override on and a width of 0 dp the edge is disabled: false is returned without
        // calling the original. apply runs under the handler's monitor, the same lock prepare
        // takes.
        installer.hook(OWNER, "isWithinTouchRegion", chain -> {
            var owner = chain.getThisObject();
            settings.accept((Context) context.get(owner));
            handlers.put(owner, true);
            synchronized (owner) {
                apply(owner);
                return enabled.getAsBoolean() && widthDp.getAsInt() == 0
                        ? false : chain.proceed();
            }
        }, MotionEvent.class);
        var type = context.getDeclaringClass();
        installer.hook(OWNER, "onMotionEvent", chain -> {
            var event = (MotionEvent) chain.getArg(0);
            // Widths are reapplied only on ACTION_DOWN, so one gesture keeps a single width
            // throughout.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                prepare(chain.getThisObject());
            }
            return chain.proceed();
        }, MotionEvent.class);
        // The first declared field whose type is exactly the handler class is taken as the
        // listener's reference to its handler.
        var gestureClass = type.getClassLoader().loadClass(
                OWNER + "$SystemUIGestureListener");
        Field outer = null;
        for (var field : gestureClass.getDeclaredFields()) {
            if (field.getType() == type) {
                outer = field;
                break;
            }
        }
        if (outer == null) {
            throw new NoSuchFieldException("SystemUIGestureListener outer handler");
        }
        outer.setAccessible(true);
        var owner = outer;
        installer.hook(gestureClass.getName(), "onGesturePreTriggerBefore", chain -> {
            var event = (MotionEvent) chain.getArg(1);
            // Here the event is the second argument; a null event also reapplies the widths.
            if (event == null || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                prepare(owner.get(chain.getThisObject()));
            }
            return chain.proceed();
        }, int.class, MotionEvent.class);
        // The hooked entry points and the gesture-path methods around them are handed to the
        // deoptimize callback.
        deoptimize.accept(type.getDeclaredMethod("onMotionEvent", MotionEvent.class));
        deoptimize.accept(gestureClass.getDeclaredMethod(
                "onGesturePreTriggerBefore", int.class, MotionEvent.class));
        deoptimize.accept(type.getDeclaredMethod("onInputEvent", InputEvent.class));
        deoptimize.accept(type.getDeclaredMethod("lambda$updateGestureEvent$18", MotionEvent.class));
    }

    private void prepare(Object owner) throws IllegalAccessException {
        settings.accept((Context) context.get(owner));
        handlers.put(owner, true);
        synchronized (owner) {
            apply(owner);
        }
    }

    private void apply(Object owner) throws IllegalAccessException {
        // putIfAbsent makes the get in the ML calculation non-null even if
        // updateCurrentUserResources never ran for this handler.
        nativeMlWidths.putIfAbsent(owner, mlWidth.getInt(owner));
        int edgeLeft = left.getInt(owner);
        int edgeRight = right.getInt(owner);
        // When disabled, the edge fields keep their current values and only the ML width is
        // derived from them.
        if (enabled.getAsBoolean()) {
            int pixels = widthPixels((Context) context.get(owner), widthDp.getAsInt());
            if (edgeLeft != pixels) {
                left.setInt(owner, pixels);
                edgeLeft = pixels;
            }
            if (edgeRight != pixels) {
                right.setInt(owner, pixels);
                edgeRight = pixels;
            }
        }
        // Without smart removal the ML zone is capped by its native width and the narrower edge.
        int ml = removeSmart.getAsBoolean()
                ? Math.max(edgeLeft, edgeRight)
                : Math.min(nativeMlWidths.get(owner), Math.min(edgeLeft, edgeRight));
        if (mlWidth.getInt(owner) != ml) {
            mlWidth.setInt(owner, ml);
        }
    }

    /**
     * Iterating a synchronizedMap view needs its lock, so the keys are copied under it first. Each
     * handler then rebuilds on its own UI executor, which reenters the updateCurrentUserResources
     * hook and reapplies the override; a failure is logged and the loop continues.
     */
    void refresh() {
        ArrayList<Object> snapshot;
        synchronized (handlers) {
            snapshot = new ArrayList<>(handlers.keySet());
        }
        for (var owner : snapshot) {
            try {
                var executorInstance = (Executor) executor.invoke(uiThread.get(owner));
                executorInstance.execute(() -> {
                    try {
                        update.invoke(owner);
                    } catch (ReflectiveOperationException e) {
                        log.accept("Cannot refresh back gesture width", e);
                    }
                });
            } catch (ReflectiveOperationException e) {
                log.accept("Cannot schedule back gesture width refresh", e);
            }
        }
    }

    /**
     * Negative dp clamps to 0; for example 24 dp at density 2.625 rounds to 63 px.
     */
    static int widthPixels(Context context, int widthDp) {
        return Math.round(Math.max(0, widthDp)
                * context.getResources().getDisplayMetrics().density);
    }
}
