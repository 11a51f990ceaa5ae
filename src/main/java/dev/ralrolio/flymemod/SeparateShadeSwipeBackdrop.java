/*
 * Coordinates the wallpaper and blur while a horizontal swipe moves between the notification shade
 * and the control center, reaching SystemUI objects through reflection. begin() stores the panel,
 * center controller, wallpaper manager and depth controller in a Session, writes zero blur to them
 * and places a SeparateShadeFixedBlur on the root. apply() runs per frame with the center fraction
 * to fade wallpaper layers and the wallpaper surface. finish() commits or rolls back the end state
 * and clears the session. While a session is live, the hooks from install() rewrite or drop
 * SystemUI's own wallpaper and blur-binder writes.
 */
package dev.ralrolio.flymemod;

import android.graphics.drawable.Drawable;
import android.view.SurfaceControl;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Forks only the Flyme blur sink used by the horizontal gesture.
 */
final class SeparateShadeSwipeBackdrop {
    private static final String BINDER = "com.flyme.systemui.controlcenter.ui.binder.MzRootContainerBlurBinder";
    private static final String WALLPAPER = "com.flyme.systemui.wallpaper.LockscreenWallpaperManager";
    private final Class<?> wallpaperType;
    private final Method dependency;
    private final Method flowValue;
    private final Field interactor;
    private final Field binder;
    private final Method setRadius;
    private final Method setScale;
    private final Field centerRadius;
    private final Field centerScale;
    private final Field panelRadius;
    private final Field panelScale;
    private final Field maxRadius;
    private final Field centerExpanded;
    private final Field depth;
    private final Field blurUtils;
    private final Method nativeMaxRadius;
    private final Method nativeApplyBlur;
    private final Field wallpaperFrame;
    private final Field wallpaperSurface;
    private final Field wallpaperAlpha;
    private final Field[] wallpaperViews;
    private final Method setWallpaperVisible;
    private final Method setWallpaperAlpha;
    private final Method mirrorHeight;
    private final Method wallpaperY;
    private final Method binderState;
    private final Method binderApply;
    /**
     * The swipe in progress; it is non-null only between begin() and the end of finish(), and
     * every hook checks it before intercepting anything.
     */
    private Session session;
    /**
     * A finished session whose fixed blur stays up until the depth controller reports a strong
     * enough native blur; it is closed by that callback, by onDetached or by the next begin().
     */
    private Session pending;
    /**
     * Run in place of SystemUI's wallpaper alpha write, so the owner can redraw and set the
     * surface alpha through apply(); the default does nothing.
     */
    private Runnable requestFrame = () -> {};
    /**
     * A negative value means the fixed blur uses the native maximum radius read in begin().
     */
    private IntSupplier radiusOverride = () -> -1;

    /**
     * Resolves every reflected member up front, so a missing class, field or method throws here,
     * before any hook is installed or session begun; the loader must be able to see the SystemUI
     * classes.
     */
    SeparateShadeSwipeBackdrop(ClassLoader loader) throws ReflectiveOperationException {
        wallpaperType = loader.loadClass(WALLPAPER);
        dependency = loader.loadClass("com.android.systemui.Dependency")
                .getMethod("get", Class.class);
        flowValue = loader.loadClass("kotlinx.coroutines.flow.StateFlow").getMethod("getValue");
        Class<?> center = loader.loadClass(
                "com.flyme.systemui.controlcenter.phone.CenterController");
        Class<?> panel = loader.loadClass(
                "com.android.systemui.shade.NotificationPanelViewController");
        interactor = field(center, "mControlCenterInteractor");
        binder = field(center, "mMzRootContainerBlurBinder");
        setRadius = interactor.getType().getMethod("setBlurRadiusFactor", float.class);
        setScale = interactor.getType().getMethod("setBlurScaleFactor", float.class);
        centerRadius = field(center, "mCurrentBlurRadius");
        centerScale = field(center, "mCurrentBlurScale");
        panelRadius = field(panel, "mCurrentBlurRadius");
        panelScale = field(panel, "mCurrentBlurScale");
        maxRadius = field(center, "sBLUR_RADIUS_MAX");
        centerExpanded = field(center, "mExpandedFraction");
        depth = field(panel, "mDepthController");
        blurUtils = field(depth.getType(), "blurUtils");
        nativeMaxRadius = blurUtils.getType().getMethod("getMaxBlurRadius");
        nativeApplyBlur = blurUtils.getType().getMethod("applyBlurMZ",
                loader.loadClass("android.view.ViewRootImpl"),
                int.class,
                boolean.class,
                float.class);
        wallpaperFrame = field(wallpaperType, "keyguardBackgroundFrame");
        wallpaperSurface = field(wallpaperType, "surfaceControl");
        wallpaperAlpha = field(wallpaperType, "wallpaperSurfaceAlpha");
        wallpaperViews = new Field[] {
                field(wallpaperType, "wallpaperBlurBg"),
                field(wallpaperType, "foregroundShadeView"),
                field(wallpaperType, "variedpage")
        };
        setWallpaperVisible = wallpaperType.getMethod(
                "setKeyguardBackgroundFrameVisibility", boolean.class);
        setWallpaperAlpha = wallpaperType.getMethod("setWallpaperAlpha", float.class);
        mirrorHeight = wallpaperType.getMethod(
                "setWallpapeMirrorViewHeight", int.class);
        wallpaperY = wallpaperType.getMethod(
                "setWallpaperBlurBgY", float.class, float.class);
        Class<?> blurBinder = loader.loadClass(BINDER);
        binderState = blurBinder.getMethod("getBlurState");
        binderApply = blurBinder.getMethod("applyBlurState",
                loader.loadClass("com.flyme.systemui.controlcenter.domain.interactor."
                        + "ControlCenterBlurInteractor$BlurState"));
    }

    void setFrameRequester(Runnable requester) {
        requestFrame = requester;
    }

    void setBlurRadiusOverride(IntSupplier radius) {
        radiusOverride = radius;
    }

    boolean hasPendingRoot(View root) {
        return pending != null && pending.blur.root == root;
    }

    /**
     * The depth callback may never arrive for a detached root, so its pending blur is closed here
     * instead.
     */
    void onDetached(View root) {
        if (hasPendingRoot(root)) {
            pending.blur.close();
            pending = null;
        }
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(WALLPAPER, "setWallpapeMirrorViewHeight",
                chain -> {
                    // ownsWallpaper tests session for null first, so reading session.ending is
                    // safe; while the swipe runs, the mirror height is forced to the full root
                    // height whatever value SystemUI passed.
                    if (ownsWallpaper(chain.getThisObject()) && !session.ending) {
                        return chain.proceed(new Object[] {session.blur.root.getHeight()});
                    }
                    return chain.proceed();
                }, int.class);
        installer.hook(WALLPAPER, "setWallpaperBlurBgY",
                chain -> {
                    if (ownsWallpaper(chain.getThisObject()) && !session.ending) {
                        // Pins the blurred background to span from 0 to the root height in place
                        // of SystemUI's own values.
                        return chain.proceed(new Object[] {
                                0f, (float) session.blur.root.getHeight()
                        });
                    }
                    return chain.proceed();
                }, float.class, float.class);
        installer.hook(WALLPAPER,
                "setKeyguardBackgroundFrameVisibility",
                chain -> {
                    if (ownsWallpaper(chain.getThisObject()) && !session.ending) {
                        // Records what SystemUI asked for so a cancelled finish() can restore it;
                        // begin() sets writingVisibility so that its own write is not taken as a
                        // request. The frame itself is always forced visible.
                        if (!session.writingVisibility) {
                            session.requestedVisibility = (Boolean) chain.getArg(0);
                        }
                        return chain.proceed(new Object[] {true});
                    }
                    return chain.proceed();
                }, boolean.class);
        installer.hook(WALLPAPER, "setWallpaperAlpha", chain -> {
            // The alpha write is dropped, and a frame is requested so apply() can set the surface
            // alpha from the swipe fraction instead.
            if (ownsWallpaper(chain.getThisObject()) && !session.ending) {
                requestFrame.run();
                return null;
            }
            return chain.proceed();
        }, float.class);
        // Only the session's own binder is silenced, and only until finish() sets ending; other
        // binders always proceed.
        installer.hook(BINDER, "applyBlurState", chain ->
                session == null || session.ending || chain.getThisObject() != session.binder
                        ? chain.proceed() : null, binderApply.getParameterTypes()[0]);
        installer.hook("com.android.systemui.statusbar.NotificationShadeDepthController",
                "onBlurApplied", chain -> {
                    // The original runs first, so the depth controller applies its blur before the
                    // fixed blur is closed.
                    Object result = chain.proceed();
                    Session completing = pending;
                    // The first argument is the applied radius: with nativeRadius 150, a callback
                    // reporting 90 keeps the fixed blur, one reporting 150 closes it, and so does
                    // any callback once the center's expanded fraction reaches 0.
                    if (completing != null
                            && completing.depth == chain.getThisObject()
                            && (((Integer) chain.getArg(0)).intValue() >= completing.nativeRadius
                            || centerExpanded.getFloat(completing.center) <= 0f)) {
                        completing.blur.close();
                        pending = null;
                    }
                    return result;
                }, int.class, float.class);
    }

    /**
     * Hands the wallpaper manager's updatePanelWallPaperVisibility and every method declared by
     * the listed nested classes to the callback; a class that cannot be loaded throws here.
     */
    void deoptimizeCallers(ClassLoader loader, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        deoptimize.accept(wallpaperType.getMethod(
                "updatePanelWallPaperVisibility", boolean.class, boolean.class));
        String[] classNames = {
                WALLPAPER + "$setNotificationShadeWindowView$4$1",
                WALLPAPER + "$setNotificationShadeWindowView$5$2",
                WALLPAPER + "$setNotificationShadeWindowView$8$2",
                BINDER + "$bind$1$1"
        };
        for (String name : classNames) {
            for (Method method : loader.loadClass(name).getDeclaredMethods()) {
                deoptimize.accept(method);
            }
        }
    }

    private boolean ownsWallpaper(Object owner) {
        return session != null && session.wallpaper == owner;
    }

    void begin(Object panel, Object center, View root, boolean sourceCenter)
            throws ReflectiveOperationException {
        // Only one pending slot exists, so a leftover fixed blur is closed before a new one is
        // made.
        if (pending != null) {
            pending.blur.close();
            pending = null;
        }
        Session current = new Session();
        current.panel = panel;
        current.center = center;
        current.wallpaper = dependency.invoke(null, wallpaperType);
        current.interactor = interactor.get(center);
        current.binder = binder.get(center);
        current.depth = depth.get(panel);
        Object nativeBlur = blurUtils.get(current.depth);
        // Rounded once and used twice, as the fixed blur radius and as the threshold in
        // onBlurApplied; for example, 149.6 becomes 150.
        current.nativeRadius = Math.round(((Number) nativeMaxRadius.invoke(nativeBlur)).floatValue());
        int override = radiusOverride.getAsInt();
        // An override of 0 or more wins, so 0 gives a zero-radius fixed blur; the default of -1
        // falls back to the native radius.
        current.blur = new SeparateShadeFixedBlur(root,
                override >= 0 ? override : current.nativeRadius);
        current.frame = (View) wallpaperFrame.get(current.wallpaper);
        // Null views are skipped, so layers can hold fewer than three entries.
        for (Field field : wallpaperViews) {
            View view = (View) field.get(current.wallpaper);
            if (view != null) {
                current.layers.add(new Layer(view));
            }
        }
        // Saved so apply() can reset the frame alpha every frame and finish() can put it back.
        current.frameAlpha = current.frame.getAlpha();
        current.requestedVisibility = current.frame.getVisibility() == View.VISIBLE;
        // Looked up by name; 0 means the resource is absent, which leaves rootContainer null and
        // skips the render-effect clears.
        int rootId = root.getResources().getIdentifier(
                "mz_root_container", "id", "com.android.systemui");
        current.rootContainer = rootId == 0 ? null : root.findViewById(rootId);
        // Starts at 1 when the swipe begins on the center and at 0 on the shade, which sets the
        // first surface alpha below.
        current.fraction = sourceCenter ? 1f : 0f;
        // Set before the calls that follow, so the hooks treat begin()'s own wallpaper writes as
        // part of this session.
        session = current;
        current.blur.alpha(1f);
        // Writes zero radius and scale to both controllers' fields and the interactor.
        publish(current, 0f);
        Method getViewRoot = View.class.getDeclaredMethod("getViewRootImpl");
        getViewRoot.setAccessible(true);
        // Applies a radius-0 native blur through the root's ViewRootImpl, reached with the hidden
        // getViewRootImpl.
        nativeApplyBlur.invoke(nativeBlur, getViewRoot.invoke(root), 0, false, 0f);
        // Marks this write as the session's own so the visibility hook does not store it as
        // SystemUI's request; finally clears the flag even if the call throws.
        current.writingVisibility = true;
        try {
            setWallpaperVisible.invoke(current.wallpaper, true);
        } finally {
            current.writingVisibility = false;
        }
        mirrorHeight.invoke(current.wallpaper, root.getHeight());
        wallpaperY.invoke(current.wallpaper, 0f, (float) root.getHeight());
        // Surface alpha is 1 minus the fraction, applied at once in its own transaction: starting
        // on the center gives 0, on the shade 1.
        applyWallpaperSurface(current);
        if (current.rootContainer != null) {
            current.rootContainer.setRenderEffect(null);
        }
    }

    /**
     * Returns false when there is no session or no valid wallpaper surface; true means an alpha
     * was added to the caller's transaction, which the caller must still apply.
     */
    boolean apply(float centerFraction, SurfaceControl.Transaction transaction)
            throws ReflectiveOperationException {
        Session current = session;
        if (current == null) {
            return false;
        }
        // Clamps the input, so 1.3 becomes 1 and -0.2 becomes 0.
        current.fraction = Math.max(0f, Math.min(1f, centerFraction));
        // Repeated every frame because SystemUI may rewrite the blur fields between frames.
        publish(current, 0f);
        current.blur.alpha(1f);
        current.frame.setVisibility(View.VISIBLE);
        current.frame.setAlpha(current.frameAlpha);
        for (Layer layer : current.layers) {
            // Layers fade opposite to the center: a fraction of 0.25 leaves them at 0.75 of their
            // base alpha.
            layer.fade(1f - current.fraction);
        }
        return appendWallpaperSurface(current, transaction);
    }

    /**
     * The four fields are rewritten on every call, but the interactor setters run only when the
     * value differs from the last one published; published starts as NaN, which equals nothing, so
     * the first call always reaches them.
     */
    private void publish(Session current, float fraction)
            throws ReflectiveOperationException {

        // The radius scales the static maximum by the fraction: a maximum of 100 at fraction 1
        // gives 100, and at fraction 0 gives 0.
        centerRadius.setFloat(current.center, maxRadius.getInt(null) * fraction);
        centerScale.setFloat(current.center, fraction);
        panelRadius.setFloat(current.panel, 0f);
        panelScale.setFloat(current.panel, 0f);
        if (current.published == fraction) {
            return;
        }
        current.published = fraction;
        setRadius.invoke(current.interactor, fraction);
        setScale.invoke(current.interactor, fraction);
    }

    private void applyWallpaperSurface(Session current) throws IllegalAccessException {
        SurfaceControl surface = (SurfaceControl) wallpaperSurface.get(current.wallpaper);
        if (surface == null || !surface.isValid()) {
            return;
        }
        // try-with-resources closes the transaction right after applying it.
        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
            transaction.setAlpha(surface, 1f - current.fraction).apply();
        }
    }

    /**
     * Unlike applyWallpaperSurface, this only adds the alpha to a transaction that the caller
     * owns.
     */
    private boolean appendWallpaperSurface(Session current, SurfaceControl.Transaction transaction)
            throws IllegalAccessException {
        SurfaceControl surface = (SurfaceControl) wallpaperSurface.get(current.wallpaper);
        if (surface == null || !surface.isValid()) {
            return false;
        }
        transaction.setAlpha(surface, 1f - current.fraction);
        return true;
    }

    /**
     * center tells which side the swipe ended on; keepOpen tells whether that end state is kept or
     * rolled back. ending is set before any write so the hooks let the restoring calls through,
     * and session is cleared in finally even when a call throws.
     */
    void finish(boolean center, boolean keepOpen) throws ReflectiveOperationException {
        Session current = session;
        if (current == null) {
            return;
        }
        current.ending = true;
        try {
            // The fixed blur survives only for a kept end on the center, where it becomes pending.
            if (!keepOpen || !center) {
                current.blur.close();
            } else {
                current.blur.alpha(1f);
                pending = current;
            }
            if (keepOpen) {
                publish(current, center ? 1f : 0f);
                setWallpaperVisible.invoke(current.wallpaper, !center);
                // On the center, the mirror shrinks to 1 and the background spans from -height to
                // 0; with a height of 2400 that is -2400 to 0. On the shade it spans 0 to 2400.
                mirrorHeight.invoke(current.wallpaper, center ? 1 : current.blur.root.getHeight());
                wallpaperY.invoke(current.wallpaper,
                        center ? -current.blur.root.getHeight() : 0f,
                        center ? 0f : current.blur.root.getHeight());
            } else {
                publish(current, 0f);
                // A rolled-back swipe restores the visibility SystemUI asked for while the swipe
                // ran.
                setWallpaperVisible.invoke(current.wallpaper, current.requestedVisibility);
            }
            for (Layer layer : current.layers) {
                layer.restore();
            }
            current.frame.setAlpha(current.frameAlpha);
            // Reads the current value of the wallpaper manager's alpha StateFlow.
            float nativeAlpha = ((Number) flowValue.invoke(wallpaperAlpha.get(current.wallpaper)))
                    .floatValue();
            // A kept end on the shade forces full alpha; every other end uses SystemUI's own
            // value.
            setWallpaperAlpha.invoke(current.wallpaper, keepOpen && !center ? 1f : nativeAlpha);
            // A kept end clears the render effect and returns early, so the binder's blur state is
            // reapplied only on the other path, once ending lets the hook pass it through.
            if (keepOpen && current.rootContainer != null) {
                current.rootContainer.setRenderEffect(null);
                return;
            }
            binderApply.invoke(current.binder, flowValue.invoke(binderState.invoke(current.binder)));
        } finally {
            session = null;
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field result = type.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    /**
     * Holds the objects captured in begin() and the flags the hooks read.
     */
    private static final class Session {
        final List<Layer> layers = new ArrayList<>();
        Object panel;
        Object center;
        Object wallpaper;
        Object interactor;
        Object binder;
        Object depth;
        SeparateShadeFixedBlur blur;
        View rootContainer;
        View frame;
        float frameAlpha;
        boolean requestedVisibility;
        boolean writingVisibility;
        boolean ending;
        int nativeRadius;
        float fraction;
        float published = Float.NaN;
    }

    /**
     * Remembers a view's base alpha and its background drawable's alpha so fade() can scale them
     * and restore() can return them. The applied values detect changes made by others.
     */
    private static final class Layer {
        final View view;
        Drawable drawable;
        float alpha;
        float appliedAlpha;
        int drawableAlpha;
        int appliedDrawableAlpha;

        Layer(View view) {
            this.view = view;
            this.appliedAlpha = alpha = view.getAlpha();
        }

        void fade(float amount) {
            // A changed alpha means something else wrote it, and it becomes the new base;
            // otherwise the base stays, so a base of 0.8 faded twice by 0.5 gives 0.4 each time,
            // not 0.2.
            if (view.getAlpha() != appliedAlpha) {
                alpha = view.getAlpha();
            }
            Drawable background = view.getBackground();
            // When the background is swapped, the old drawable gets its saved alpha back before
            // the new one is tracked.
            if (background != drawable) {
                if (drawable != null) {
                    drawable.setAlpha(drawableAlpha);
                }
                drawable = background;
                if (drawable != null) {
                    appliedDrawableAlpha = drawableAlpha = drawable.getAlpha();
                }
            }
            if (drawable != null && drawable.getAlpha() != appliedDrawableAlpha) {
                drawableAlpha = drawable.getAlpha();
            }
            // For the blur drawable, 255 faded by 0.5 rounds 127.5 to 128.
            if (drawable != null
                    && drawable.getClass().getName().equals("com.android.internal."
                    + "graphics.drawable.BackgroundBlurDrawable")) {
                // Fade the blur drawable itself and keep the view's own alpha.
                appliedDrawableAlpha = Math.round(drawableAlpha * amount);
                drawable.setAlpha(appliedDrawableAlpha);
                view.setAlpha(alpha);
            } else {
                view.setAlpha(alpha * amount);
            }
            // Read back from the view so that the next fade() can tell whether its alpha was
            // changed elsewhere.
            appliedAlpha = view.getAlpha();
        }

        void restore() {
            view.setAlpha(alpha);
            if (drawable != null) {
                drawable.setAlpha(drawableAlpha);
            }
        }
    }
}
