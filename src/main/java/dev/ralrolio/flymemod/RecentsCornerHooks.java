/*
 * Replaces the launcher's recents task corner radius during card motion by hooking quickstep
 * classes through reflection. The constructor resolves every needed class, field and method up
 * front, so any missing member makes construction throw before a hook is installed. Each
 * FullscreenDrawParams gets a State in a weak map. The radius-update, attach, fullscreen-params
 * and simulator-apply hooks fill in its density and its owner, which is a TaskView card or a
 * TaskViewSimulator. The setProgress hook records the progress arguments and swaps in a radius
 * scaled from the owner's width. refresh replays the recorded progress and re-runs
 * updateFullscreenParams on cards still attached.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

// Applies the configured corner radius to recents task cards and their fullscreen draw params while they move/scale.
final class RecentsCornerHooks {
    private static final String PARAMS = "com.android.quickstep.FullscreenDrawParams";
    private static final String TASK = "com.android.quickstep.views.TaskView";

    /**
     * Weak keys mean params objects the launcher drops are not kept alive here. WeakHashMap is not
     * thread-safe, so every access synchronizes on the map itself.
     */
    private final Map<Object, State> states = new WeakHashMap<>();
    /**
     * Used as a weak set of TaskViews seen attaching, so refresh can reach them. The Boolean value
     * is never read.
     */
    private final Map<View, Boolean> cards = new WeakHashMap<>();
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final IntSupplier radiusDp;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> paramsClass;
    private final Field taskRadius;
    private final Field windowRadius;
    private final Field currentRadius;
    private final Field noScaleRadius;
    private final Method setProgress;
    private final Method taskParams;
    private final Method container;
    private final Method deviceProfile;
    private final Field profileWidth;
    private final Field simulatorProfile;
    private final Field simulatorTaskBounds;
    private final Field simulatorParams;
    private final Field simulatorContext;
    private final Class<?> transformParams;
    private final Class<?> surfaceTransaction;
    private final Method updateTask;

    RecentsCornerHooks(
        ClassLoader loader,
        Consumer<Context> settings,
        BooleanSupplier enabled,
        IntSupplier radiusDp,
        BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.radiusDp = radiusDp;
        this.log = log;
        paramsClass = loader.loadClass(PARAMS);
        taskRadius = field(paramsClass, "taskCornerRadius");
        windowRadius = field(paramsClass, "windowCornerRadius");
        currentRadius = field(paramsClass, "currentCornerRadius");
        noScaleRadius = field(paramsClass, "mCurrentNoScaleCornerRadius");
        // The result is discarded. The lookup only checks that the method exists, and throws
        // NoSuchMethodException if it does not, so construction fails before any hook is
        // installed. The same holds at the other discarded lookups below.
        paramsClass.getDeclaredMethod("updateCornerRadius", Context.class);
        setProgress = paramsClass.getDeclaredMethod("setProgress", float.class, float.class, float.class);
        Class<?> task = loader.loadClass(TASK);
        task.getDeclaredMethod("onAttachedToWindow");
        taskParams = task.getDeclaredMethod("getThumbnailFullscreenParams");
        taskParams.setAccessible(true);
        container = task.getDeclaredMethod("getContainer");
        container.setAccessible(true);
        // getMethod is used, so getDeviceProfile must be public on the declared return type of
        // getContainer, though it may be inherited.
        deviceProfile = container.getReturnType().getMethod("getDeviceProfile");
        profileWidth = loader
            .loadClass("com.android.launcher3.DeviceProfile")
            .getField("widthPx");
        task.getDeclaredMethod("onLayout", boolean.class, int.class, int.class, int.class, int.class);
        Class<?> simulator = loader.loadClass("com.android.quickstep.util.TaskViewSimulator");
        simulatorProfile = field(simulator, "mDp");
        simulatorTaskBounds = field(simulator, "mFullTaskSize");
        simulatorParams = field(simulator, "mCurrentFullscreenParams");
        simulatorContext = field(simulator, "mContext");
        transformParams = loader.loadClass("com.android.quickstep.util.TransformParams");
        surfaceTransaction = loader.loadClass("com.android.quickstep.util.SurfaceTransaction");
        simulator.getDeclaredMethod("apply", transformParams, surfaceTransaction);
        updateTask = task.getDeclaredMethod("updateFullscreenParams");
        updateTask.setAccessible(true);
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field result = type.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
        throws ReflectiveOperationException {
        installer.hook(PARAMS, "updateCornerRadius", chain -> {
            // Proceeds first so the launcher finishes its own radius computation, then creates or
            // refreshes the State's density for this params.
            Object result = chain.proceed();
            Object params = chain.getThisObject();
            track(params, (Context) chain.getArg(0));
            return result;
        }, Context.class);
        installer.hook(PARAMS, "setProgress", chain -> {
            Object params = chain.getThisObject();
            // Exact class match, so subclasses of FullscreenDrawParams keep their original
            // behavior.
            if (params.getClass() != paramsClass) return chain.proceed();
            State state;
            synchronized (states) {
                state = states.get(params);
            }
            // Params never seen by track or trackOwner are left untouched.
            if (state == null) return chain.proceed();
            // Arguments are recorded before the enabled and scale checks, so refresh can replay
            // them later even if the override was skipped at the time.
            state.progress = (Float) chain.getArg(0);
            state.parentScale = (Float) chain.getArg(1);
            state.taskScale = (Float) chain.getArg(2);
            state.hasProgress = true;
            // With the feature off, or with a zero or negative scale, the launcher's output is
            // left as is.
            if (
                !enabled.getAsBoolean()
                || state.parentScale <= 0 || state.taskScale <= 0
            ) return chain.proceed();
            float nativeTask = taskRadius.getFloat(params);
            // A zero native task radius means the launcher draws square corners here, and the
            // override keeps that.
            if (nativeTask <= 0) return chain.proceed();
            float task = cardPixels(state);
            // cardPixels returns NaN when the owner has been collected or has no device profile.
            // That NaN fails this finite check and falls back to the launcher.
            if (!Float.isFinite(task) || task <= 0) return chain.proceed();
            // Substitute the configured radius for the original computation, then restore the launcher's value.
            taskRadius.setFloat(params, task);
            try {
                Object result = chain.proceed();
                // The window radius is read after proceed, so it is the value produced by this
                // same call.
                float window = windowRadius.getFloat(params);
                currentRadius.setFloat(
                    params,
                    RecentsCornerGeometry.drawn(task, window, state.progress, state.parentScale, state.taskScale)
                );
                noScaleRadius.setFloat(
                    params,
                    RecentsCornerGeometry.interpolated(task, window, state.progress)
                );
                return result;
            } finally {
                taskRadius.setFloat(params, nativeTask);
            }
        }, float.class, float.class, float.class);
        installer.hook(TASK, "onAttachedToWindow", chain -> {
            View card = (View) chain.getThisObject();
            // Settings receive the card's context before anything reads enabled or radiusDp for
            // this card.
            settings.accept(card.getContext());
            // Params are bound to this card before the launcher's attach logic runs, so a
            // setProgress during attach already has an owner.
            trackOwner(taskParams.invoke(card), card.getContext(), card, false);
            Object result = chain.proceed();
            synchronized (cards) { cards.put(card, true); }
            // Forces an updateFullscreenParams right after attach, so the new card's params take
            // the configured radius at once.
            if (enabled.getAsBoolean()) updateTask.invoke(card);
            return result;
        });
        installer.hook(TASK, "updateFullscreenParams", chain -> {
            View card = (View) chain.getThisObject();
            // Argument 0 is the params being updated for this card. Binding it here keeps the
            // owner right when a card switches to a different params object.
            trackOwner(chain.getArg(0), card.getContext(), card, false);
            return chain.proceed();
        }, paramsClass);
        installer.hook(
            "com.android.quickstep.util.TaskViewSimulator",
            "apply",
            chain -> {
                // Unlike cards, simulator params are only bound while the feature is enabled.
                if (!enabled.getAsBoolean()) return chain.proceed();
                Object simulator = chain.getThisObject();
                Object params = simulatorParams.get(simulator);
                trackOwner(params, (Context) simulatorContext.get(simulator), simulator, true);
                return chain.proceed();
            },
            transformParams,
            surfaceTransaction
        );
        installer.hook(TASK, "onLayout", chain -> {
            Object result = chain.proceed();
            // Layout can change the measured width that cardPixels uses for cards, so the params
            // are recomputed after every layout.
            if (enabled.getAsBoolean()) updateTask.invoke(chain.getThisObject());
            return result;
        }, boolean.class, int.class, int.class, int.class, int.class);
        // Every declared method with one of these names in these classes is passed to deoptimize,
        // including overloads. DesktopTaskView is covered here even though it is not hooked
        // directly.
        String[] classNames = {
            PARAMS,
            TASK,
            "com.android.quickstep.util.TaskViewSimulator",
            "com.android.quickstep.views.DesktopTaskView"
        };
        for (String name : classNames) {
            for (Method method :
                paramsClass.getClassLoader().loadClass(name).getDeclaredMethods()) {
                if (
                    method.getName().equals("setProgress")
                    || method.getName().equals("updateCornerRadius")
                    || method.getName().equals("updateFullscreenParams")
                    || method.getName().equals("apply")
                    || method.getName().equals("onAttachedToWindow")
                    || method.getName().equals("onLayout")
                ) deoptimize.accept(method);
            }
        }
    }

    /**
     * Creates a State with no owner, or updates its density only. cardPixels returns NaN until
     * trackOwner sets an owner.
     */
    private void track(Object params, Context context) {
        if (params == null || params.getClass() != paramsClass) return;
        synchronized (states) {
            State state = states.get(params);
            if (state == null) {
                states.put(params, new State(context.getResources().getDisplayMetrics().density));
            } else {
                state.density = context.getResources().getDisplayMetrics().density;
            }
        }
    }

    private void trackOwner(Object params, Context context, Object owner, boolean simulator) {
        if (params == null || params.getClass() != paramsClass) return;
        // Density is read outside the lock to keep the critical section short.
        float density = context.getResources().getDisplayMetrics().density;
        synchronized (states) {
            State state = states.get(params);
            if (state == null) {
                state = new State(density);
                states.put(params, state);
            } else {
                state.density = density;
            }
            // A new owner resets the cached profile width, so the next card lookup re-reads the
            // device profile for that owner.
            if (state.owner == null || state.owner.get() != owner) {
                state.owner = new WeakReference<>(owner);
                state.cachedProfileWidth = 0;
            }
            // Overwritten on every call, so the kind of owner last bound decides which branch
            // cardPixels takes.
            state.simulator = simulator;
        }
    }

    /**
     * Simulator owners read their full task size and profile on every call. Card owners use the
     * measured width and cache widthPx. For example, the first call fetches
     * getContainer().getDeviceProfile().widthPx, say 1080, and stores it; later calls reuse 1080
     * until trackOwner binds a different owner or the card's measured width changes.
     */
    private float cardPixels(State state) throws ReflectiveOperationException {
        Object owner = state.owner == null ? null : state.owner.get();
        if (owner == null) return Float.NaN;
        float width;
        int dpWidth;
        if (state.simulator) {
            width = ((Rect) simulatorTaskBounds.get(owner)).width();
            Object profile = simulatorProfile.get(owner);
            if (profile == null) return Float.NaN;
            dpWidth = profileWidth.getInt(profile);
        } else {
            View card = (View) owner;
            width = card.getMeasuredWidth();
            dpWidth = state.cachedProfileWidth;
            // A cache value of 0 means unset. A profile reporting width 0 is therefore queried
            // again on every call.
            if (dpWidth <= 0 || width != state.cachedCardWidth) {
                Object profile = deviceProfile.invoke(container.invoke(card));
                if (profile == null) return Float.NaN;
                dpWidth = profileWidth.getInt(profile);
                state.cachedProfileWidth = dpWidth;
                state.cachedCardWidth = width;
            }
        }
        return RecentsCornerGeometry.cardPixels(radiusDp.getAsInt(), state.density, width, dpWidth);
    }

    void refresh() {
        ArrayList<Map.Entry<Object, State>> current;
        synchronized (states) {
            // Takes a snapshot under the lock, then invokes launcher code outside it. The calls
            // made below can reach trackOwner, which inserts into this map, and must not do so
            // while the map is being iterated.
            current = new ArrayList<>(states.entrySet());
        }
        for (Map.Entry<Object, State> entry : current) {
            State state = entry.getValue();
            // Params that never received setProgress have no arguments to replay.
            if (!state.hasProgress) continue;
            try {
                setProgress.invoke(entry.getKey(), state.progress, state.parentScale, state.taskScale);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                log.accept("Cannot refresh recent-task animation corners", exception);
            }
        }
        ArrayList<View> views;
        synchronized (cards) {
            views = new ArrayList<>(cards.keySet());
        }
        for (View card : views) {
            if (card == null || !card.isAttachedToWindow()) continue;
            try {
                updateTask.invoke(card);
                // Asks for a redraw and a new outline, so the updated radius shows without waiting
                // for the next animation frame.
                card.invalidate();
                card.invalidateOutline();
            } catch (ReflectiveOperationException | RuntimeException exception) {
                log.accept("Cannot refresh recent-task thumbnail corners", exception);
            }
        }
    }

    /**
     * Mutable per-params record. The scales default to 1 until the first setProgress, and
     * hasProgress gates whether refresh replays it.
     */
    private static final class State {
        boolean hasProgress;
        float progress;
        float parentScale = 1.0f;
        float taskScale = 1.0f;
        float density;
        WeakReference<Object> owner;
        int cachedProfileWidth;
        float cachedCardWidth;
        boolean simulator;

        State(float density) { this.density = density; }
    }
}
