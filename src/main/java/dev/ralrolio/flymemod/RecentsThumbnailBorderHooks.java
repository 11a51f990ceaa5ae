/*
 * Draws a thin, faint white outline along the rounded edge of recents thumbnails while the
 * dark_system_app_black_background preference is on. The legacy thumbnail is handled by hooking
 * its onDraw. The newer one is handled by hooking every ViewGroup.dispatchDraw and filtering by
 * type. Each thumbnail view is remembered weakly, so a preference change can flip enabled, trigger the
 * one-time deoptimization and invalidate them all. The deoptimizer only exists after install, so
 * ensureDeoptimized does nothing before that.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class RecentsThumbnailBorderHooks {

    private final SharedPreferences preferences;
    private final Class<?> legacy;
    private final Class<?> modern;
    private final Field fullscreen;
    private final Method corner;
    private final Field modernPath;
    private final Method modernCorner;
    private final Object outlines;
    private final Method outlinePath;
    /**
     * Alpha 20 of 255 keeps the outline faint. The width is set on each draw from screen density.
     */
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used as a weak set, and its values are never read. It is synchronized because the listener
     * snapshots it while draws add to it.
     */
    private final Map<View, Boolean> views = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<View, CachedPath> legacyPaths = new WeakHashMap<>();
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (values, key) -> {
        // A null key, which Android sends when preferences are cleared, also triggers a re-read.
        if (key == null || "dark_system_app_black_background".equals(key)) {
            boolean next = values.getBoolean("dark_system_app_black_background", false);
            enabled = next;
            if (next) {
                ensureDeoptimized();
            }
            // Copying under the lock and invalidating outside it keeps the lock short, and
            // postInvalidate may be called from any thread.
            ArrayList<View> visible;
            synchronized (views) {
                visible = new ArrayList<>(views.keySet());
            }
            for (View v : visible) {
                if (v != null) {
                    v.postInvalidate();
                }
            }
        }
    };

    /**
     * Volatile because the listener writes it while draw threads read it.
     */
    private volatile boolean enabled;
    private volatile boolean deoptimized;
    private Consumer<Method> deoptimizer;

    RecentsThumbnailBorderHooks(ClassLoader loader, SharedPreferences values)
            throws ReflectiveOperationException {
        preferences = values;
        legacy = loader.loadClass("com.android.quickstep.views.TaskThumbnailViewDeprecated");
        modern = loader.loadClass("com.android.quickstep.task.thumbnail.TaskThumbnailView");
        // The result is discarded. The lookup only makes construction fail when onDraw is absent.
        legacy.getDeclaredMethod("onDraw", Canvas.class);
        fullscreen = legacy.getDeclaredField("mFullscreenParams");
        fullscreen.setAccessible(true);
        corner = fullscreen.getType().getMethod("getCurrentCornerRadius");
        modernPath = modern.getDeclaredField("outlinePath");
        modernPath.setAccessible(true);
        modernCorner = modern.getMethod("getCornerRadius");
        Class<?> outline = loader.loadClass("com.meizu.flyme.launcher.quickstep.util.TaskViewOutlines");
        outlines = outline.getField("INSTANCE").get(null);
        outlinePath = outline.getMethod(
                "getPath", int.class, int.class, int.class, int.class, float.class, float.class);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.argb(20, 255, 255, 255));
        enabled = values.getBoolean("dark_system_app_black_background", false);
        values.registerOnSharedPreferenceChangeListener(changes);
    }

    /**
     * Runs at most once. The flag is set before the calls, so a failed lookup is not retried.
     */
    private void ensureDeoptimized() {
        Consumer<Method> target = deoptimizer;
        if (deoptimized || target == null) {
            return;
        }
        deoptimized = true;
        try {
            target.accept(View.class.getDeclaredMethod("draw", Canvas.class));
            target.accept(View.class.getDeclaredMethod("updateDisplayListIfDirty"));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    void install(SignalHooks.Installer signal, Consumer<Method> compiler)
            throws ReflectiveOperationException {
        // Stored before the hooks so that an enable during or after install can deoptimize.
        deoptimizer = compiler;
        signal.hook(legacy.getName(), "onDraw", chain -> {
            Object result = chain.proceed();
            draw((View) chain.getThisObject(), (Canvas) chain.getArg(0), false);
            return result;
        }, Canvas.class);
        // The newer thumbnail is drawn through dispatchDraw, so the outline lands after its
        // children.
        signal.hook("android.view.ViewGroup", "dispatchDraw", chain -> {
            Object result = chain.proceed();
            if (modern.isInstance(chain.getThisObject())) {
                draw((View) chain.getThisObject(), (Canvas) chain.getArg(0), true);
            }
            return result;
        }, Canvas.class);
        if (enabled) {
            ensureDeoptimized();
        }
    }

    private void draw(View view, Canvas canvas, boolean modernThumbnail)
            throws ReflectiveOperationException {
        // Registered before every check, so a view drawn while disabled or with no corners is
        // still invalidated on preference changes.
        views.put(view, Boolean.TRUE);
        int width = view.getWidth();
        int height = view.getHeight();
        if (!enabled || width <= 0 || height <= 0) {
            return;
        }
        Path path;
        if (modernThumbnail) {
            float radius = (float) modernCorner.invoke(view);
            if (radius <= 0f) {
                return;
            }
            // The newer view keeps its own outline path, which is used as is. The legacy path is
            // built and cached per view.
            path = (Path) modernPath.get(view);
        } else {
            Object params = fullscreen.get(view);
            if (params == null) {
                return;
            }
            float radius = (float) corner.invoke(params);
            if (radius <= 0f) {
                return;
            }
            CachedPath cache = legacyPaths.get(view);
            // Example: a 1080 by 2340 thumbnail with radius 40 reuses its path until width, height
            // or radius changes.
            if (cache == null
                    || cache.width() != width
                    || cache.height() != height
                    || cache.radius() != radius) {
                path = (Path) outlinePath.invoke(outlines, 0, 0, width, height, 0.2f, radius);
                legacyPaths.put(view, new CachedPath(width, height, radius, path));
            } else {
                path = cache.path();
            }
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        // Clipping to the same path hides the outer half of the stroke. At density 3 the 6-pixel
        // stroke shows about 3 pixels inside the edge.
        int save = canvas.save();
        try {
            stroke.setStrokeWidth(view.getResources().getDisplayMetrics().density * 2f);
            canvas.clipPath(path);
            canvas.drawPath(path, stroke);
        } finally {
            // Restoring in finally removes the clip even if drawing throws.
            canvas.restoreToCount(save);
        }
    }

    private record CachedPath(int width, int height, float radius, Path path) {
    }
}
