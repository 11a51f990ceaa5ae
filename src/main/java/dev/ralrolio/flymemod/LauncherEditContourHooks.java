/*
 * Adds a contour outline to blurred frame and image views that sit inside the top or bottom action
 * groups, and keeps each such view's state in a weak map keyed by the view. The hooked init of
 * both blur classes records the view's bounds, base radius and group, refreshes settings,
 * registers one settings observer and applies the corner radius. The generic
 * ViewGroup.dispatchDraw and ImageView.onDraw hooks then draw the contour after normal drawing,
 * but only for the blur classes. When settings change, the observer re-applies the radius and
 * invalidates every tracked view so the next frame reflects the new state.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Draws contours around the launcher's edit-mode action buttons. */
final class LauncherEditContourHooks {
    /**
     * The two group layouts serve as ancestor markers that decide which blur views get a contour;
     * their declared methods are also handed to the force callback in install.
     */
    private final Class<?> top;
    private final Class<?> bottom;
    private final Class<?> frame;
    private final Class<?> image;
    /**
     * Reflective getters for each blur view's helper object; setRadius is that helper's float
     * corner-radius setter.
     */
    private final Method frameBlur;
    private final Method imageBlur;
    private final Method setRadius;
    /**
     * Called with a view context to refresh settings before enabled is read; enabled gates both
     * contour drawing and the extra top-group radius.
     */
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    /**
     * Keys are held weakly, so an unreachable view drops out without explicit removal.
     */
    private final Map<View, Entry> entries = new WeakHashMap<>();
    /**
     * Created at most once, on the first tracked init; later inits reuse it.
     */
    private ContentObserver observer;

    LauncherEditContourHooks(
            ClassLoader loader, Consumer<Context> settings, BooleanSupplier enabled,
            BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        // A missing class or method makes the constructor throw, so any built instance has every
        // handle resolved.
        top = loader.loadClass("com.meizu.flyme.launcher.view.FlymeTopFunctionGroupLayout");
        bottom = loader.loadClass("com.meizu.flyme.launcher.view.MzBottomFunctionGroupLayout");
        frame = loader.loadClass("com.meizu.flyme.launcher.view.BlurFrameLayout");
        image = loader.loadClass("com.meizu.flyme.launcher.view.BlurImageView");
        frameBlur = frame.getMethod("getBlurUtils");
        imageBlur = image.getMethod("getBlurUtils");
        Class<?> blurUtils = loader.loadClass("com.meizu.flyme.launcher.utils.BackgroundBlurUtils");
        setRadius = blurUtils.getMethod("setCornerRadius", float.class);
    }

    /**
     * The draw hooks fire for every ViewGroup and ImageView, so each one filters by blur class
     * before doing any work.
     */
    void install(SignalHooks.Installer installer, Consumer<Method> force) {
        for (Class<?> type : new Class<?>[] { top, bottom }) {
            for (Method method : type.getDeclaredMethods()) {
                force.accept(method);
            }
        }
        for (Class<?> type : new Class<?>[] { frame, image }) {
            installer.hook(type.getName(), "init", chain -> {
                // The original init runs first, so the view is fully set up before its state is
                // recorded and its radius overwritten.
                Object result = chain.proceed();
                View view = (View) chain.getThisObject();
                // Views under the top group are flagged true; views only under the bottom group
                // are still tracked and drawn, but get no radius update and no extra radius.
                boolean inTopGroup = ancestor(view, top);
                if (!inTopGroup && !ancestor(view, bottom)) return result;
                settings.accept(view.getContext());
                // The Rect argument is copied so later changes to the caller's rect cannot move
                // the contour.
                entries.put(view, new Entry(new Rect((Rect) chain.getArg(1)),
                        (Float) chain.getArg(2), inTopGroup));
                observe(view.getContext());
                updateRadius(view);
                view.invalidate();
                return result;
            }, int.class, Rect.class, float.class, int.class, int.class);
        }
        installer.hook("android.view.ViewGroup", "dispatchDraw", chain -> {
            Object result = chain.proceed();
            View view = (View) chain.getThisObject();
            if (frame.isInstance(view)) draw(view, (Canvas) chain.getArg(0));
            return result;
        }, Canvas.class);
        installer.hook("android.widget.ImageView", "onDraw", chain -> {
            Object result = chain.proceed();
            View view = (View) chain.getThisObject();
            if (image.isInstance(view)) draw(view, (Canvas) chain.getArg(0));
            return result;
        }, Canvas.class);
    }

    /**
     * Checks the view itself and then each parent, stopping at the first parent that is not a
     * View.
     */
    private boolean ancestor(View view, Class<?> type) {
        while (view != null) {
            if (type.isInstance(view)) return true;
            view = view.getParent() instanceof View parent ? parent : null;
        }
        return false;
    }

    private void observe(Context context) {
        if (observer != null) return;
        Context application = context.getApplicationContext();
        // Callbacks are posted to the main looper, where touching views is allowed; the observer
        // keeps only the application context.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean selfChange) {
                settings.accept(application);
                // Iterates a snapshot because updateRadius reads the map inside the loop and inits
                // may add entries; the null check skips keys the weak map has cleared.
                for (View view : new ArrayList<>(entries.keySet())) {
                    if (view != null) {
                        updateRadius(view);
                        view.invalidate();
                    }
                }
            }
        };
        application.getContentResolver().registerContentObserver(
                ModuleSettings.URI, false, observer
        );
    }

    /**
     * Adds 4 dp for top-group views while enabled, capped at half the shorter side. Example:
     * bounds 100x60, radius 20, density 3 gives min(30, 20 + 12) = 30.
     */
    private float radius(View view, Entry entry) {
        float base = Math.min(entry.bounds.width(), entry.bounds.height()) / 2f;
        float extra = enabled.getAsBoolean() && entry.top
                ? view.getResources().getDisplayMetrics().density * 4f : 0f;
        return Math.min(base, entry.radius + extra);
    }

    private void updateRadius(View view) {
        Entry entry = entries.get(view);
        // Bottom-group views keep their native radius.
        if (entry == null || !entry.top) return;
        try {
            float actual = radius(view, entry);
            // Prefers the helper's setter; without a helper, a GradientDrawable background is
            // mutated first so the new radius does not reach other drawables sharing its state.
            Object utils = (frame.isInstance(view) ? frameBlur : imageBlur).invoke(view);
            if (utils != null) {
                setRadius.invoke(utils, actual);
            } else if (view.getBackground() instanceof GradientDrawable drawable) {
                drawable.mutate();
                drawable.setCornerRadius(actual);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            report(view, entry, error);
        }
    }

    private void draw(View view, Canvas canvas) {
        Entry entry = entries.get(view);
        // Skips untracked views, the disabled state and software canvases; the renderer is built
        // lazily on the first hardware draw and then reused.
        if (entry == null || !enabled.getAsBoolean() || !canvas.isHardwareAccelerated()) return;
        try {
            if (entry.renderer == null) entry.renderer = new LauncherContourRenderer(view);
            entry.renderer.draw(view, canvas, new RectF(entry.bounds), radius(view, entry), 1f, null);
        } catch (Exception | LinkageError error) {
            report(view, entry, error);
        }
    }

    private void report(View view, Entry entry, Throwable error) {
        // Logs at most once per tracked view; later failures on the same view stay silent while
        // drawing keeps being attempted.
        if (entry.error) return;
        entry.error = true;
        log.accept("Cannot render launcher edit action contour", error);
    }

    /**
     * Bounds, radius and group are fixed at init; renderer and error change during drawing.
     */
    private static final class Entry {
        final Rect bounds;
        final float radius;
        final boolean top;
        LauncherContourRenderer renderer;
        boolean error;

        Entry(Rect bounds, float radius, boolean top) {
            this.bounds = bounds;
            this.radius = radius;
            this.top = top;
        }
    }
}
