/*
 * Draws a contour outline and an inner shadow over launcher icons, but only where they appear as
 * previews: inside the icon setting activity, in drawables returned by the icon panel layout, and
 * in the icon pack selector's image view. install registers draw hooks on the transition drawable,
 * on several drawable classes and on ImageView.onDraw, and deoptimizes the callers so their calls
 * reach those hooks. A transition draw publishes its host TextView in a thread local, so that the
 * drawables it draws inside are decorated against that host. Computed masks, shadows and renderers
 * are cached per host and drawable until the bitmap, the drawn size or the module settings change.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LauncherPreviewContourHooks {
    private final ClassLoader loader;
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> activity;
    private final Class<?> fast;
    private final Class<?> transition;
    private final Method fastInfo;
    private final Field fastPixels;
    /**
     * Set while a hooked drawable draw runs, so a nested hooked draw, such as a wrapper drawing
     * its child, is not decorated a second time.
     */
    private final ThreadLocal<Boolean> decorating = new ThreadLocal<>();
    /**
     * Set while draw renders a drawable into an offscreen bitmap, so every hook passes through and
     * the capture stays undecorated.
     */
    private final ThreadLocal<Boolean> capturing = new ThreadLocal<>();
    /**
     * Cache keyed weakly by host view, then by drawable; a settings change clears all of it.
     */
    private final Map<View, Map<Drawable, Frame>> frames = new WeakHashMap<>();
    /**
     * Drawables returned by the panel layout's getAppIcon, held weakly so the set does not keep
     * them alive.
     */
    private final Set<Drawable> panelDrawables =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> hosts = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Hosts whose render failure was already logged, so each host logs at most once.
     */
    private final Set<View> errors = Collections.newSetFromMap(new WeakHashMap<>());
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF drawBounds = new RectF();
    /**
     * Host of the transition draw in progress on the current thread; static so drawsTransitionIcon
     * can read it without an instance.
     */
    private final static ThreadLocal<TextView> transitionHost = new ThreadLocal<>();
    /**
     * Integer.MIN_VALUE means the selector image id is not resolved yet; once set, only views with
     * this id count.
     */
    private int selectorPreviewId = Integer.MIN_VALUE;
    private ContentObserver observer;
    LauncherPreviewContourHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.loader = loader;
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        // All classes and members are looked up here, so a missing one throws before any hook is
        // installed.
        activity = loader.loadClass("com.meizu.flyme.launcher.LauncherIconSettingActivity");
        fast = loader.loadClass("com.android.launcher3.icons.FastBitmapDrawable");
        transition = loader.loadClass("com.meizu.flyme.launcher.graphics.TransitionDrawable");
        fastInfo = fast.getMethod("getBitmapInfo");
        fastPixels = loader.loadClass("com.android.launcher3.icons.BitmapInfo").getField("icon");
    }

    /**
     * True only while a hooked transition draw is on the calling thread's stack.
     */
    static boolean drawsTransitionIcon() {
        return transitionHost.get() != null;
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        String bubbleName = "com.meizu.flyme.launcher.bubbletextview.FlymeAppBubbleTextView";
        Class<?> panelLayout = loader.loadClass(
                "com.meizu.flyme.launcher.view.MzLauncherIconPanelLayout");
        // Records every drawable handed out, so later draws can recognise panel icons even outside
        // the preview activity.
        installer.hook(panelLayout.getName(), "getAppIcon", chain -> {
            Object value = chain.proceed();
            if (value instanceof Drawable drawable) panelDrawables.add(drawable);
            return value;
        }, panelLayout.getClassLoader().loadClass("com.android.launcher3.model.data.WorkspaceItemInfo"),
                boolean.class);
        for (Method method : panelLayout.getDeclaredMethods()) {
            String name = method.getName();
            if (name.contains("updateCurrentPageIcons") || name.equals("getAppIcon")) {
                deoptimize.accept(method);
            }
        }
        // This hook never decorates; it only publishes the host for the drawables drawn inside the
        // transition.
        installer.hook(transition.getName(), "draw", chain -> {
            if (!enabled.getAsBoolean()
                    || IconContourDrawScope.isRaw() || Boolean.TRUE.equals(capturing.get())) {
                return chain.proceed();
            }
            Drawable drawable = (Drawable) chain.getThisObject();
            // The callback chain is tried first; an outer transition's host covers a nested
            // transition that has no owner.
            TextView host = owner(drawable);
            if (host == null) host = transitionHost.get();
            // Passes through when there is no host, or when the host is outside the preview
            // activity and the drawable is not a panel icon.
            if (host == null || !previewContext(host.getContext())
                    && !panelDrawable(drawable)) {
                return chain.proceed();
            }
            track(host);
            // The previous host is restored in finally so nested transitions hand back the outer
            // host; remove is used when there was none, so the thread does not keep holding the
            // TextView.
            TextView previous = transitionHost.get();
            transitionHost.set(host);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) transitionHost.remove();
                else transitionHost.set(previous);
            }
        }, Canvas.class);
        deoptimize.accept(transition.getDeclaredMethod("draw", Canvas.class));
        String[] drawableClasses = {"android.graphics.drawable.BitmapDrawable",
                "android.graphics.drawable.AdaptiveIconDrawable",
                "android.graphics.drawable.ScaleDrawable",
                "com.meizu.flyme.launcher.view.RoundCornerDrawableWrapper",
                fast.getName()};
        for (String name : drawableClasses) {
            installer.hook(name, "draw", chain -> {
                if (!enabled.getAsBoolean()
                        || IconContourDrawScope.isRaw()
                        || Boolean.TRUE.equals(capturing.get())
                        || Boolean.TRUE.equals(decorating.get())) {
                    return chain.proceed();
                }
                Drawable drawable = (Drawable) chain.getThisObject();
                // A wrapper around a transition is skipped; the transition's inner drawables are
                // decorated instead, which avoids drawing the contour twice.
                if (wrapsTransition(drawable)) return chain.proceed();
                // Inside a transition the published host wins over the drawable's own callback
                // chain.
                TextView host = transitionHost.get();
                if (host == null) host = owner(drawable);
                // A FastBitmapDrawable is only decorated while it is drawn inside a
                // transition drawable.
                if (host == null || fast.isInstance(drawable)
                        && transitionHost.get() == null) return chain.proceed();
                // Outside a transition the preview context or panel check must pass; inside one it
                // was already checked by the transition hook.
                if (!previewContext(host.getContext()) && !panelDrawable(drawable)
                        && transitionHost.get() == null) return chain.proceed();
                track(host);
                decorating.set(Boolean.TRUE);
                try {
                    // The original draws first so the shadow and contour are layered on top of it.
                    Object result = chain.proceed();
                    drawBounds.set(drawable.getBounds());
                    draw(host, drawable, (Canvas) chain.getArg(0), drawBounds);
                    return result;
                } finally {
                    decorating.remove();
                }
            }, Canvas.class);
            deoptimize.accept(loader.loadClass(name).getDeclaredMethod("draw", Canvas.class));
        }

        // Deoptimize the transition effects' onDraw so the hooked draw calls
        // inside them are reached.
        String[] transitionEffects = {"ScaleAndCrossFadeEffect", "CrossFadeEffect"};
        for (String effectClass : transitionEffects) {
            for (Method method : loader.loadClass("com.meizu.flyme.launcher.graphics."
                    + effectClass).getDeclaredMethods()) {
                if (method.getName().equals("onDraw")) deoptimize.accept(method);
            }
        }

        // Icon pack selector previews draw through ImageView.onDraw; only the
        // preview image view is decorated.
        installer.hook("android.widget.ImageView", "onDraw", chain -> {
            // The image draws normally first; decoration is added afterwards.
            Object result = chain.proceed();
            if (!enabled.getAsBoolean()) return result;
            ImageView image = (ImageView) chain.getThisObject();
            if (!selectorPreview(image)) return result;
            track(image);
            Drawable drawable = image.getDrawable();
            if (drawable == null) return result;
            Canvas canvas = (Canvas) chain.getArg(0);
            // Padding and the image matrix are applied as ImageView applies them, so the
            // drawable's bounds line up with the drawn image; restoreToCount undoes them even if
            // draw throws.
            int save = canvas.save();
            try {
                canvas.translate(image.getPaddingLeft(), image.getPaddingTop());
                canvas.concat(image.getImageMatrix());
                drawBounds.set(drawable.getBounds());
                draw(image, drawable, canvas, drawBounds);
            } finally {
                canvas.restoreToCount(save);
            }
            return result;
        }, Canvas.class);
        // Icon draws made from these text views' onDraw must run through the interpreter to reach
        // the drawable hooks.
        deoptimize.accept(loader.loadClass("com.android.launcher3.BubbleTextView")
                .getDeclaredMethod("onDraw", Canvas.class));
        deoptimize.accept(loader.loadClass(bubbleName)
                .getDeclaredMethod("onDraw", Canvas.class));
    }

    /**
     * Walks up to 8 callbacks and returns the first TextView. For example, a BitmapDrawable inside
     * a ScaleDrawable whose callback is a TextView is found at the second step. Returns null at a
     * callback that is neither a TextView nor a Drawable.
     */
    private TextView owner(Drawable drawable) {
        Drawable.Callback callback = drawable.getCallback();
        for (int i = 0; i < 8 && callback != null; i++) {
            if (callback instanceof TextView text) return text;
            if (!(callback instanceof Drawable next)) return null;
            callback = next.getCallback();
        }
        return null;
    }

    /**
     * Descends through DrawableWrapper children, up to 8 levels, looking for a transition
     * drawable.
     */
    private boolean wrapsTransition(Drawable drawable) {
        for (int i = 0; i < 8 && drawable != null; i++) {
            if (transition.isInstance(drawable)) return true;
            if (!(drawable instanceof DrawableWrapper wrapper)) return false;
            drawable = wrapper.getDrawable();
        }
        return false;
    }

    /**
     * Same descent, so a wrapper around a recorded panel icon also counts.
     */
    private boolean panelDrawable(Drawable drawable) {
        for (int i = 0; i < 8 && drawable != null; i++) {
            if (panelDrawables.contains(drawable)) return true;
            if (!(drawable instanceof DrawableWrapper wrapper)) return false;
            drawable = wrapper.getDrawable();
        }
        return false;
    }

    /**
     * Unwraps base contexts up to 8 times; a wrapper whose base is itself ends the walk instead of
     * looping.
     */
    private boolean previewContext(Context context) {
        for (int i = 0; i < 8; i++) {
            if (activity.isInstance(context)) return true;
            if (!(context instanceof ContextWrapper wrapper)) return false;
            Context base = wrapper.getBaseContext();
            if (base == context) return false;
            context = base;
        }
        return false;
    }

    /**
     * The id is resolved by name once. If getIdentifier returns 0, the view's own id is matched by
     * entry name, and the first match pins selectorPreviewId.
     */
    private boolean selectorPreview(View view) {
        int id = view.getId();
        if (id == View.NO_ID) return false;
        int cached = selectorPreviewId;
        if (cached != Integer.MIN_VALUE) return id == cached;
        int resolved = view.getResources().getIdentifier("icon_pack_item_img", "id",
                view.getContext().getPackageName());
        if (resolved != 0) {
            selectorPreviewId = resolved;
            return id == resolved;
        }
        try {
            boolean matches = "icon_pack_item_img".equals(
                    view.getResources().getResourceEntryName(id));
            if (matches) selectorPreviewId = id;
            return matches;
        } catch (Resources.NotFoundException ignored) {
            return false;
        }
    }

    /**
     * Every decorated host is remembered weakly. Only the first call loads the settings and
     * registers the observer.
     */
    private void track(View view) {
        hosts.add(view);
        if (observer != null) return;
        Context app = view.getContext().getApplicationContext();
        settings.accept(app);
        // The main looper's handler makes onChange run on the main thread, where invalidate
        // belongs.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean ignored) {
                settings.accept(app);
                frames.clear();
                // Iterates over a copy, so the weak set is not walked while views are being
                // invalidated.
                for (View host : new ArrayList<>(hosts)) {
                    if (host != null) host.invalidate();
                }
            }
        };
        app.getContentResolver().registerContentObserver(ModuleSettings.URI, false, observer);
    }

    private void draw(View host, Drawable drawable, Canvas canvas, RectF bounds) {
        // Empty bounds and software canvases are left undecorated.
        if (bounds.isEmpty() || !canvas.isHardwareAccelerated()) return;
        try {
            // Bitmap-backed drawables use their bitmap's generation id. Other drawables use 0, so
            // they are rebuilt only when the instance or the drawn size changes.
            int generation = drawable instanceof BitmapDrawable bitmap
                    ? bitmap.getBitmap().getGenerationId()
                    : fast.isInstance(drawable)
                    ? ((Bitmap) fastPixels.get(fastInfo.invoke(drawable))).getGenerationId()
                    : 0;
            Map<Drawable, Frame> perView =
                    frames.computeIfAbsent(host, ignored -> new WeakHashMap<>());
            Frame frame = perView.get(drawable);
            boolean stale = frame == null || frame.source() != drawable
                    || frame.generation() != generation
                    || frame.width() != bounds.width()
                    || frame.height() != bounds.height();
            if (stale) {
                // At most 4 frames per host: a fifth distinct drawable on the same host clears the
                // other four.
                if (perView.size() >= 4) perView.clear();
                Bitmap icon;
                if (drawable instanceof BitmapDrawable bitmap) {
                    icon = bitmap.getBitmap();
                } else if (fast.isInstance(drawable)) {
                    icon = (Bitmap) fastPixels.get(fastInfo.invoke(drawable));
                } else {
                    // Other drawables are rendered at their intrinsic size, at least 1x1 when they
                    // report -1, and their bounds are restored afterwards.
                    int width = Math.max(1, drawable.getIntrinsicWidth());
                    int height = Math.max(1, drawable.getIntrinsicHeight());
                    Rect old = new Rect(drawable.getBounds());
                    Bitmap rendered = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    // capturing and the raw scope together make every nested hook pass through
                    // during the capture.
                    capturing.set(Boolean.TRUE);
                    drawable.setBounds(0, 0, width, height);
                    try (IconContourDrawScope ignored = IconContourDrawScope.enter()) {
                        drawable.draw(new Canvas(rendered));
                    } finally {
                        drawable.setBounds(old);
                        capturing.remove();
                    }
                    icon = rendered;
                }
                // Build the contour mask and the inner shadow from a readable copy of
                // the icon pixels, scaled to the drawn size.
                Bitmap readable = icon.getConfig() == Bitmap.Config.HARDWARE
                        ? icon.copy(Bitmap.Config.ARGB_8888, false) : icon;
                int width = readable.getWidth();
                int height = readable.getHeight();
                int[] source = new int[width * height];
                readable.getPixels(source, 0, width, 0, 0, width, height);
                // 2 dp are converted to bitmap pixels. For example, density 3, bitmap width 192
                // and drawn width 144 give 2*3*192/144 = 8 pixels, which shrink to 6 screen
                // pixels, that is 2 dp.
                float scale = host.getResources().getDisplayMetrics().density;
                Bitmap mask = Bitmap.createBitmap(IconContourPixels.mask(source, width, height,
                        2.0f * scale * width / bounds.width()),
                        width, height, Bitmap.Config.ARGB_8888);
                // Threshold the alpha into an opaque black silhouette for the shadow.
                for (int i = 0; i < source.length; i++)
                    source[i] = (source[i] >>> 24) >= 64 ? 0xff000000 : 0;
                // The inner shadow uses a 3 dp radius, converted to bitmap pixels the same way as
                // the mask's.
                Bitmap shadow = Bitmap.createBitmap(IconInnerShadow.pixels(source, width, height,
                        3.0f * scale * width / bounds.width()),
                        width, height, Bitmap.Config.ARGB_8888);
                // Only bitmaps created here are recycled; a bitmap owned by a BitmapDrawable or
                // FastBitmapDrawable is left alone.
                if (readable != icon) readable.recycle();
                if (!(drawable instanceof BitmapDrawable) && !fast.isInstance(drawable)) {
                    icon.recycle();
                }
                frame = new Frame(drawable, generation, bounds.width(), bounds.height(), mask,
                        shadow, new LauncherContourRenderer(host));
                perView.put(drawable, frame);
            }
            // The shadow follows the drawable's alpha, and the renderer gets it scaled to 0..1, so
            // 128 becomes about 0.5.
            shadowPaint.setAlpha(drawable.getAlpha());
            canvas.drawBitmap(frame.shadow(), null, bounds, shadowPaint);
            frame.renderer().drawIcon(host, canvas, bounds,
                    drawable.getAlpha() / 255f, frame.mask());
        } catch (Exception | LinkageError throwable) {
            if (errors.add(host)) log.accept("Cannot render launcher icon preview contour", throwable);
        }
    }

    /**
     * Cached result for one drawable on one host, valid while the source, generation, width and
     * height all still match.
     */
    private record Frame(Drawable source, int generation, float width, float height,
            Bitmap mask, Bitmap shadow, LauncherContourRenderer renderer) {}
}
