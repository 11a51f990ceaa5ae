/*
 * Adds a contour and inner shadow to a floating-surface icon drawable that is found by reflection.
 * The icon's own setters and its delegate's layer and foreground callbacks record each icon's
 * source drawable. Every recording drops that icon's cached Frame. The next hardware-accelerated
 * foreground draw then renders the source once, derives a mask and a shadow from it, and reuses
 * them until the source changes. All per-icon state sits in weak maps keyed by the hooked objects,
 * so the constructor must succeed before install is called.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Draws the contour around the Launcher floating surface IconDrawable. */
final class LauncherIconSurfaceContourHooks {
    private static final String OWNER =
            "com.meizu.flyme.launcher.floatingsurface.drawable.IconDrawable";

    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> type;
    private final Field context;
    private final Field size;
    /**
     * Latest source drawable per icon; weak keys drop entries together with the icon, and the
     * synchronized wrapper is there because hooks may run on different threads.
     */
    private final Map<Object, Drawable> sources =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Enabled state seen at each icon's last foreground draw, which onAttach compares with the
     * current state to decide whether a repaint is due.
     */
    private final Map<Object, Boolean> renderedEnabled =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Cached render data per icon, built lazily and discarded whenever the source is updated.
     */
    private final Map<Object, Frame> frames =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Icons that have already logged a render failure, so each logs at most once.
     */
    private final Set<Object> errors =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Looks up the three hooked methods only so that a missing member throws here, before any hook
     * is installed.
     */
    LauncherIconSurfaceContourHooks(
            ClassLoader loader,
            Consumer<Context> settings,
            BooleanSupplier enabled,
            BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        type = loader.loadClass(OWNER);
        context = field("appContext");
        size = field("iconSize");
        type.getDeclaredMethod("recordOriginalBtv", Drawable.class);
        type.getDeclaredMethod(
                "setIcon",
                Drawable.class,
                loader.loadClass("com.android.launcher3.model.data.ItemInfo"),
                String.class
        );
        type.getDeclaredMethod("onDrawForeground", Canvas.class);
    }

    private Field field(String name) throws NoSuchFieldException {
        Field result = type.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        installer.hook(OWNER, "recordOriginalBtv", chain -> {
            Object result;
            // The original call runs inside an IconContourDrawScope, which try-with-resources
            // closes even if the call throws.
            try (IconContourDrawScope ignored = IconContourDrawScope.enter()) {
                result = chain.proceed();
            }
            updateSource(chain.getThisObject(), (Drawable) chain.getArg(0));
            return result;
        }, Drawable.class);
        installer.hook(OWNER, "setIcon", chain -> {
            Object result;
            try (IconContourDrawScope ignored = IconContourDrawScope.enter()) {
                result = chain.proceed();
            }
            // Only a true result records the new source; false or null leaves the cached frame in
            // place.
            if (Boolean.TRUE.equals(result)) {
                updateSource(chain.getThisObject(), (Drawable) chain.getArg(0));
            }
            return result;
        }, Drawable.class,
                type.getClassLoader().loadClass("com.android.launcher3.model.data.ItemInfo"),
                String.class);
        installer.hook(OWNER, "onDrawForeground", chain -> {
            // The original foreground is drawn first, so the shadow and contour are layered above
            // it.
            Object result = chain.proceed();
            Object owner = chain.getThisObject();
            try {
                Context ctx = (Context) context.get(owner);
                settings.accept(ctx);
                // The state is recorded before the disabled early return, so onAttach also sees a
                // switch to off.
                renderedEnabled.put(owner, enabled.getAsBoolean());
                if (!enabled.getAsBoolean()) {
                    return result;
                }
                Canvas canvas = (Canvas) chain.getArg(0);
                if (!canvas.isHardwareAccelerated()) {
                    return result;
                }
                Frame frame = frames.get(owner);
                // With no cached frame and no recorded source yet, nothing is drawn for this
                // frame.
                if (frame == null) {
                    Drawable source = sources.get(owner);
                    if (source == null) {
                        return result;
                    }
                    frame = createFrame(ctx, source, (Point) size.get(owner));
                    frames.put(owner, frame);
                }
                // Locks the frame while its bitmaps and renderer are used.
                synchronized (frame) {
                    canvas.drawBitmap(frame.shadow, null, frame.bounds, frame.paint);
                    frame.renderer.drawIcon(
                            ctx, canvas, frame.bounds, 1f, frame.mask);
                }
            } catch (Exception | LinkageError error) {
                // add returns true only the first time for an icon, which keeps the log from
                // repeating every frame.
                if (errors.add(owner)) {
                    log.accept("Cannot render animated launcher icon contour", error);
                }
            }
            return result;
        }, Canvas.class);
        for (Method method : type.getDeclaredMethods()) {
            String name = method.getName();
            if (name.equals("recordOriginalBtv")
                    || name.equals("setIcon")
                    || name.equals("onDrawForeground")
                    // draw is kept interpreted too so the hooked calls are not inlined.
                    || name.equals("draw")) {
                deoptimize.accept(method);
            }
        }
        Class<?> delegate = type.getClassLoader().loadClass(
                "com.meizu.flyme.launcher.floatingsurface.FloatingSurfaceIconDelegate");
        Field delegateIcon = delegate.getDeclaredField("iconDrawable");
        Field delegateSource = delegate.getDeclaredField("btvDrawable");
        delegateIcon.setAccessible(true);
        delegateSource.setAccessible(true);
        Method drawFrame = delegate.getMethod("drawFrame");
        installer.hook(delegate.getName(), "onAttach", chain -> {
            Object result = chain.proceed();
            Object owner = chain.getThisObject();
            Object drawable = delegateIcon.get(owner);
            if (drawable != null) {
                settings.accept((Context) context.get(drawable));
                Boolean previous = renderedEnabled.get(drawable);
                // Repaints only when the enabled state changed since the icon last drew; a null
                // value means the icon never drew, so nothing is forced.
                if (previous != null && previous != enabled.getAsBoolean()) {
                    drawFrame.invoke(owner);
                }
            }
            return result;
        }, type.getClassLoader().loadClass("com.meizu.flyme.launcher.view.FlymeFloatingIconView"));
        installer.hook(delegate.getName(), "onDrawForeground", chain -> {
            Object owner = chain.getThisObject();
            Object drawable = delegateIcon.get(owner);
            // Fallback that records the delegate's source before the original draw runs, but only
            // when no source is known yet, so this draw can already build a frame.
            if (drawable != null && !sources.containsKey(drawable)) {
                updateSource(drawable, (Drawable) delegateSource.get(owner));
            }
            return chain.proceed();
        }, Canvas.class);
        installer.hook(delegate.getName(), "onCreateLayer", chain -> {
            Object result = chain.proceed();
            Object owner = chain.getThisObject();
            Object drawable = delegateIcon.get(owner);
            if (drawable != null) {
                // A new layer always refreshes the source and drops the cached frame.
                updateSource(drawable, (Drawable) delegateSource.get(owner));
            }
            return result;
        });
        for (Method method : delegate.getDeclaredMethods()) {
            if (method.getName().equals("onDrawForeground")
                    || method.getName().equals("onCreateLayer")
                    || method.getName().equals("onAttach")) {
                deoptimize.accept(method);
            }
        }
        for (Method method : type.getClassLoader().loadClass(
                "com.meizu.flyme.launcher.floatingsurface.FloatingSurfaceManager")
                .getDeclaredMethods()) {
            // Matches by substring, so every method whose name contains this text is covered.
            if (method.getName().contains("updateSurfaceContent")) {
                deoptimize.accept(method);
            }
        }
        for (Method method : type.getClassLoader().loadClass(
                "com.meizu.flyme.launcher.floatingsurface.FloatingSurfaceIconDelegate"
                        + "$UpdateSurfaceRunnable").getDeclaredMethods()) {
            if (method.getName().equals("run")) {
                deoptimize.accept(method);
            }
        }
    }

    /**
     * A null source keeps the previous one but still clears the frame, so the next draw rebuilds
     * from the old source.
     */
    private void updateSource(Object owner, Drawable source) {
        if (source != null) {
            sources.put(owner, source);
        }
        frames.remove(owner);
    }

    private Frame createFrame(Context context, Drawable source, Point size)
            throws Exception {
        // Clamped to at least 1 because createBitmap rejects zero sizes; an iconSize of (0, 96)
        // gives a 1x96 bitmap.
        int width = Math.max(1, size.x);
        int height = Math.max(1, size.y);
        // A new instance from the constant state lets setBounds run without moving the displayed
        // drawable; if there is none, the original is used and finally restores its bounds.
        Drawable copy = source.getConstantState() == null
                ? source
                : source.getConstantState().newDrawable(context.getResources());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect original = new Rect(copy.getBounds());
        synchronized (copy) {
            copy.setBounds(0, 0, width, height);
            try (IconContourDrawScope ignored = IconContourDrawScope.enter()) {
                copy.draw(new Canvas(bitmap));
            } finally {
                copy.setBounds(original);
            }
        }
        // Pixels are copied out so the temporary bitmap can be recycled at once.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        float density = context.getResources().getDisplayMetrics().density;
        // The mask is computed from the untouched pixels and must come before the loop below
        // overwrites them; its width is 2dp, so at density 3 it is 6 pixels.
        Bitmap mask = Bitmap.createBitmap(
                IconContourPixels.mask(pixels, width, height, 2f * density),
                width,
                height,
                Bitmap.Config.ARGB_8888);
        // Turns alpha into a hard silhouette: alpha 0x40 (64) or more becomes opaque black, and
        // 0x3f or less becomes transparent.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] >>> 24) >= 64 ? 0xff000000 : 0;
        }
        // The shadow is built from the silhouette with a 3dp width, which is 9 pixels at density
        // 3.
        Bitmap shadow = Bitmap.createBitmap(
                IconInnerShadow.pixels(pixels, width, height, 3f * density),
                width,
                height,
                Bitmap.Config.ARGB_8888);
        // The bounds start at the origin with the icon size, and the draw hook uses the same
        // rectangle for both the shadow and the contour.
        return new Frame(new LauncherContourRenderer(context), mask, shadow,
                new RectF(0, 0, width, height));
    }

    /**
     * Render data for one source that is never changed after it is built; a new source creates a
     * new Frame rather than changing this one.
     */
    private static final class Frame {
        final LauncherContourRenderer renderer;
        final Bitmap mask;
        final Bitmap shadow;
        final RectF bounds;
        /**
         * Bitmap filtering smooths the shadow when the bounds and the canvas scale differ.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Frame(LauncherContourRenderer renderer, Bitmap mask, Bitmap shadow, RectF bounds) {
            this.renderer = renderer;
            this.mask = mask;
            this.shadow = shadow;
            this.bounds = bounds;
        }
    }
}
