/*
 * Draws contour outlines over launcher surfaces (folder previews, widgets, popup menus, app icons,
 * drag views and the clear-all button) by hooking their draw and layout methods and painting after
 * the original code runs. The constructor resolves every launcher class, field and method by
 * reflection, so a launcher missing any of them fails here rather than part-way through install.
 * install() registers the hooks and passes the hooked methods to the deoptimize callback. Per-view
 * state lives in weak maps keyed by the launcher's own views and drawables. The first tracked view
 * loads settings and registers one observer, which clears caches and redraws every tracked view
 * when settings change.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Build an instance before calling install, because install relies on every reflective handle the
 * constructor fills in.
 */
final class LauncherContourHooks {
    /**
     * Class names used by more than one hook or deoptimize call are kept as constants so both use
     * the same string.
     */
    private static final String CLEAR_ALL = "com.android.quickstep.views.ClearAllButton";
    private static final String WIDGET = "com.meizu.flyme.launcher.widget.BaseFlymeAppWidgetHostView";
    private static final String POPUP = "com.android.launcher3.popup.ArrowPopup";
    private static final String SPRING = "com.meizu.flyme.launcher.popup.PopupContainerSpringAnimationSet";
    private static final String PREVIEW = "com.android.launcher3.folder.PreviewBackground";
    /**
     * The suppliers are read on every draw, so a toggle takes effect on the next frame without
     * reinstalling hooks.
     */
    private final Consumer<Context> settings;
    private final BooleanSupplier folder, widget, menu, customRadius, icon, alignment;
    private final IntSupplier radiusDp;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> pressedWidget, widgetTitle, folderIcon, bubbleTextView, floatingIconView;
    private final Object customWidgetTag;
    private final Method pressedWidgetBounds, folderPreview, anchorView, reorient, widgetDragBounds, widgetScale,
            generatePath, folderBounds;
    private final Field iconInfo, iconScale, iconPixels, leftAligned, springPopup, delegate, folderRadius, folderBlur,
            widgetBlur, widgetRadius, hideBlur, blurSmoothness, blurView, blurAlpha, blurVisible, arrow, menuRadius;
    /**
     * A key mapped to null in masks means the last scan found no usable background; nextMaskScan
     * then holds the uptime before which that widget is not scanned again.
     */
    private final Map<Drawable, IconMask> iconMasks = new WeakHashMap<>();
    private final Map<View, LauncherContourRenderer> renderers = new WeakHashMap<>();
    private final Map<View, SmoothShape> smoothShapes = new WeakHashMap<>();
    private final Map<View, WidgetMask> masks = new WeakHashMap<>();
    private final Map<View, Long> nextMaskScan = new WeakHashMap<>();
    /**
     * Arrow visibility as it was before this code hid it, so it can be restored when the menu
     * option is turned off.
     */
    private final Map<View, Integer> arrowVisibility = new WeakHashMap<>();
    private final Map<View, MenuContour> menus = new WeakHashMap<>();
    private final Map<View, ClearButtonStyle> clearButtons = new WeakHashMap<>();
    /**
     * Every view seen by a hook, invalidated on a settings change; errors holds views that have
     * already logged a failure.
     */
    private final Set<View> hosts = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> errors = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One paint shared by all icon draws; its alpha is set again before each use.
     */
    private final Paint iconShadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null until the first track call, and also marks that settings have been loaded once.
     */
    private ContentObserver observer;
    /**
     * Scratch objects shared by all hooks; each draw overwrites them, so no value may be kept
     * across calls.
     */
    private final Rect scratchRect = new Rect();
    private final RectF scratchRectF = new RectF();
    private final Matrix scratchTransform = new Matrix();
    private final Matrix scratchInverse = new Matrix();
    private LauncherMenuPillHooks menuPillHooks;

    LauncherContourHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier folder, BooleanSupplier widget, BooleanSupplier menu,
            BooleanSupplier customRadius, BooleanSupplier icon, BooleanSupplier alignment,
            IntSupplier radiusDp,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.folder = folder;
        this.widget = widget;
        this.menu = menu;
        this.customRadius = customRadius;
        this.icon = icon;
        this.alignment = alignment;
        this.radiusDp = radiusDp;
        this.log = log;

        // Lookups whose result is discarded only check that the method exists, so construction
        // throws before any hook is registered.
        loader.loadClass(CLEAR_ALL).getDeclaredMethod("draw", Canvas.class);
        var previewClass = loader.loadClass(PREVIEW);
        var widgetClass = loader.loadClass(WIDGET);
        var popupClass = loader.loadClass(POPUP);
        pressedWidget = loader.loadClass("com.meizu.flyme.launcher.widget.FlymeLauncherAppWidgetHostView");
        pressedWidgetBounds = pressedWidget.getMethod("getIconBounds", View.class, Rect.class);
        widgetTitle = loader.loadClass("com.meizu.flyme.launcher.widget.view.FlymeWidgetTitleContainer");
        // The static tag value read here is later compared with a child view's tag to skip custom
        // widget children when scaling a pressed widget.
        customWidgetTag = loader.loadClass("com.meizu.flyme.launcher.utils.FlymeWidgetUtils")
                .getField("TAG_FLYME_WIDGET_CUSTOM_VIEW").get(null);
        folderIcon = loader.loadClass("com.android.launcher3.folder.FolderIcon");
        folderPreview = folderIcon.getMethod("getFolderBackground");
        bubbleTextView = loader.loadClass("com.android.launcher3.BubbleTextView");
        floatingIconView = loader.loadClass("com.android.launcher3.views.FloatingIconView");
        var iconClass = loader.loadClass("com.android.launcher3.icons.FastBitmapDrawable");
        iconClass.getDeclaredMethod("draw", Canvas.class);
        iconInfo = field(iconClass, "mBitmapInfo");
        iconScale = field(iconClass, "mScale");
        iconPixels = field(loader.loadClass("com.android.launcher3.icons.BitmapInfo"), "icon");
        anchorView = popupClass.getMethod("getAnchorView");
        leftAligned = field(popupClass, "mIsLeftAligned");
        reorient = popupClass.getDeclaredMethod("orientAboutObject");
        // orientAboutObject is not public; making it accessible lets the settings observer call it
        // to reposition open popups.
        reorient.setAccessible(true);
        popupClass.getDeclaredMethod("flymeOrientAboutObject", boolean.class, boolean.class);
        var springClass = loader.loadClass(SPRING);
        springPopup = field(springClass, "mPopupView");
        springClass.getDeclaredMethod("animateOpen");
        var blurClass = loader.loadClass("com.meizu.flyme.launcher.utils.BackgroundBlurUtils");
        delegate = field(previewClass, "mInvalidateDelegate");
        folderRadius = field(previewClass, "mBackgroundCornerRadius");
        folderBlur = field(previewClass, "mBlurUtils");
        folderBounds = previewClass.getMethod("getBackgroundBounds");
        widgetBlur = field(widgetClass, "mBlurUtils");
        widgetRadius = field(widgetClass, "mBackgroundCornerRadius");
        hideBlur = field(widgetClass, "mForceHideBlur");
        blurSmoothness = field(blurClass, "mSmoothness");
        blurView = field(blurClass, "mView");
        widgetDragBounds = widgetClass.getMethod("getWorkspaceVisualDragBounds", Rect.class);
        widgetScale = widgetClass.getMethod("getWidgetScale");
        generatePath = loader.loadClass("com.meizu.common.util.SmoothCornerPathGenerator")
                .getMethod("genSmoothCornerPath", float.class, float.class, float.class, float.class,
                        float.class, float.class, boolean.class);
        blurAlpha = field(blurClass, "mAlpha");
        blurVisible = field(blurClass, "mVisible");
        arrow = field(popupClass, "mArrow");
        menuRadius = field(popupClass, "mOutlineRadius");
        popupClass.getMethod("showArrow", boolean.class);
        previewClass.getDeclaredMethod("drawBackground", Canvas.class);
        widgetClass.getDeclaredMethod("draw", Canvas.class);
        popupClass.getDeclaredMethod("onLayout", boolean.class, int.class, int.class, int.class, int.class);
    }

    /**
     * Registers the hooks and then hands each hooked method, plus related subclass and caller
     * methods, to deoptimize; a missing class or method throws and stops the rest of the install.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        // Restyling runs before proceed so the original draw already paints the replacement
        // background; a styling failure is logged and the draw still goes ahead.
        installer.hook(CLEAR_ALL, "draw", chain -> {
            View host = (View) chain.getThisObject();
            try {
                styleClearButton(host);
            } catch (Exception | LinkageError e) {
                report(host, e);
            }
            return chain.proceed();
        }, Canvas.class);
        deoptimize.accept(loader.loadClass(CLEAR_ALL).getDeclaredMethod("draw", Canvas.class));
        // The original background is drawn first so the contour lands on top; the invalidate
        // delegate stands in for the host view, and without one nothing is drawn.
        installer.hook(PREVIEW, "drawBackground", chain -> {
            Object result = chain.proceed();
            Object preview = chain.getThisObject();
            View host = (View) delegate.get(preview);
            if (host == null)
                return result;
            track(host);
            if (folder.getAsBoolean()) {
                try {
                    Rect r = (Rect) folderBounds.invoke(preview);
                    // A custom radius is computed from the configured dp, the display density and
                    // the bounds size; otherwise the preview's own corner radius is used.
                    float radius = customRadius.getAsBoolean()
                            ? FolderAppearanceHooks.boundedRadius(radiusDp.getAsInt(), density(host),
                                    r.width(), r.height())
                            : folderRadius.getFloat(preview);
                    Object blur = folderBlur.get(preview);
                    scratchRectF.set(r);
                    drawSurface(host, (Canvas) chain.getArg(0),
                            scratchRectF, radius, alpha(blur), blur);
                } catch (Exception | LinkageError e) {
                    report(host, e);
                }
            }
            return result;
        }, Canvas.class);
        // Runs after children are drawn, so the contour sits above the widget content.
        installer.hook(WIDGET, "dispatchDraw", chain -> {
            Object result = chain.proceed();
            ViewGroup host = (ViewGroup) chain.getThisObject();
            track(host);
            if (!widget.getAsBoolean())
                return result;
            try {
                Canvas canvas = (Canvas) chain.getArg(0);
                Object blur = widgetBlur.get(host);
                if (blur != null) {
                    // While the widget forces its blur hidden, no contour is drawn either.
                    if (hideBlur.getBoolean(host))
                        return result;
                    // Shrinks the drag bounds around their centre by the widget scale, then by the
                    // scaled padding; for bounds 200x100, scale 0.9 and padding 8 on every side,
                    // x=10, y=5, each padding becomes 7, and the rect ends 166x76.
                    widgetDragBounds.invoke(host, scratchRect);
                    float scale = ((Number) widgetScale.invoke(host)).floatValue();
                    int x = (int) (scratchRect.width() * (1 - scale) / 2);
                    int y = (int) (scratchRect.height() * (1 - scale) / 2);
                    scratchRect.inset(
                            x + (int) (host.getPaddingLeft() * scale),
                            y + (int) (host.getPaddingTop() * scale),
                            x + (int) (host.getPaddingRight() * scale),
                            y + (int) (host.getPaddingBottom() * scale));
                    scratchRectF.set(scratchRect);
                    drawSurface(host, canvas, scratchRectF,
                            widgetRadius.getFloat(host), alpha(blur), blur);
                } else {
                    // Without a blur helper the contour follows the largest child background
                    // instead.
                    drawWidgetMask(host, canvas);
                }
            } catch (Exception | LinkageError e) {
                report(host, e);
            }
            return result;
        }, Canvas.class);
        // Size is read before proceed and compared after, so the cached widget mask is dropped
        // only when the layout really resized the view.
        installer.hook(WIDGET, "onLayout", chain -> {
            var host = (View) chain.getThisObject();
            int width = host.getWidth(), height = host.getHeight();
            var result = chain.proceed();
            if (host.getWidth() != width || host.getHeight() != height)
                masks.remove(host);
            return result;
        }, boolean.class, int.class, int.class, int.class, int.class);
        // New RemoteViews can replace the widget's children, so the cached mask is dropped before
        // they are applied.
        installer.hook(WIDGET, "updateAppWidget", chain -> {
            masks.remove((View) chain.getThisObject());
            return chain.proceed();
        }, RemoteViews.class);
        // Pill hooks are optional; if they fail to set up, the error is logged, menuPillHooks
        // stays null, and every later use checks for null.
        try {
            menuPillHooks = new LauncherMenuPillHooks(loader, menu, menuRadius, log);
            menuPillHooks.install(loader, installer, deoptimize);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.accept("Cannot initialize launcher menu pill hooks", e);
        }
        // The contour drawable is added to the popup overlay once per popup and resized on every
        // layout; passing false keeps the arrow visibility recorded earlier instead of recording
        // the hidden state.
        installer.hook(POPUP, "onLayout", chain -> {
            var result = chain.proceed();
            var host = (View) chain.getThisObject();
            var contour = menus.get(host);
            if (contour == null) {
                contour = new MenuContour(host);
                menus.put(host, contour);
                host.getOverlay().add(contour);
            }
            contour.setBounds(0, 0, host.getWidth(), host.getHeight());
            track(host);
            suppressArrow(host, false);
            if (menuPillHooks != null)
                menuPillHooks.syncPopup(host);
            if (alignment.getAsBoolean())
                alignFolderMenu(host);
            return result;
        }, boolean.class, int.class, int.class, int.class, int.class);
        // showArrow and addArrow just set the arrow's visibility natively, so true makes
        // suppressArrow record that new state before hiding it again.
        installer.hook(POPUP, "showArrow", chain -> {
            var result = chain.proceed();
            suppressArrow((View) chain.getThisObject(), true);
            return result;
        }, boolean.class);
        // The spring animation set's popup field gives the popup being opened.
        installer.hook(SPRING, "animateOpen", chain -> {
            var result = chain.proceed();
            var popup = (View) springPopup.get(chain.getThisObject());
            track(popup);
            suppressArrow(popup, true);
            if (menuPillHooks != null)
                menuPillHooks.syncPopup(popup);
            return result;
        });
        installer.hook(POPUP, "addArrow", chain -> {
            var result = chain.proceed();
            suppressArrow((View) chain.getThisObject(), true);
            return result;
        });
        // Native orientation has just positioned the popup, so folder alignment is applied
        // afterwards to override it.
        installer.hook(POPUP, "flymeOrientAboutObject", chain -> {
            var result = chain.proceed();
            var popup = (View) chain.getThisObject();
            track(popup);
            if (alignment.getAsBoolean())
                alignFolderMenu(popup);
            return result;
        }, boolean.class, boolean.class);
        installer.hook("com.android.launcher3.icons.FastBitmapDrawable", "draw", chain -> {
            var result = chain.proceed();
            // With icon contours off and an observer already registered, matching hosts are only
            // recorded so a later settings change redraws them; this branch never calls track or
            // drawIcon.
            if (!icon.getAsBoolean() && observer != null) {
                var iconDrawable = (Drawable) chain.getThisObject();
                var iconCallback = iconDrawable.getCallback();
                if (iconCallback instanceof View iconHost && !hosts.contains(iconHost)
                        && (bubbleTextView.isInstance(iconHost)
                                || (iconHost instanceof ImageView
                                        && floatingIconView.isInstance(iconHost.getParent())))) {
                    hosts.add(iconHost);
                }
                return result;
            }
            var drawable = (Drawable) chain.getThisObject();
            // Icons drawn in the raw scope or as a transition icon are left without a contour.
            if (IconContourDrawScope.isRaw() || LauncherPreviewContourHooks.drawsTransitionIcon())
                return result;
            var callback = drawable.getCallback();
            // Only icons hosted by the launcher's text icon view, or by an ImageView inside the
            // floating icon view, get a contour.
            if (callback instanceof View host && (bubbleTextView.isInstance(host)
                    || (host instanceof ImageView && floatingIconView.isInstance(host.getParent())))) {
                track(host);
                if (icon.getAsBoolean()) {
                    try {
                        drawIcon(host, drawable, (Canvas) chain.getArg(0));
                    } catch (Exception | LinkageError e) {
                        report(host, e);
                    }
                }
            }
            return result;
        }, Canvas.class);
        // Icon surface contours are handled by a separate hook set that shares the same settings
        // and icon toggle.
        new LauncherIconSurfaceContourHooks(loader, settings, icon, log)
                .install(installer, deoptimize);
        var dragClass = loader.loadClass("com.android.launcher3.dragndrop.DragView");
        var dragMask = field(dragClass, "mScaledMaskPath");
        var dragDraw = dragClass.getDeclaredMethod("draw", Canvas.class);
        installer.hook(dragClass.getName(), "draw", chain -> {
            var result = chain.proceed();
            var host = (View) chain.getThisObject();
            var canvas = (Canvas) chain.getArg(0);
            // Software canvases, such as those used for bitmap snapshots, are skipped along with
            // raw-scope draws.
            if (IconContourDrawScope.isRaw() || !canvas.isHardwareAccelerated())
                return result;
            track(host);
            if (!icon.getAsBoolean())
                return result;
            try {
                var path = (Path) dragMask.get(host);
                // The drag view's scaled mask path gives the icon outline; an empty path or an
                // unsized view draws nothing.
                if (path == null || path.isEmpty() || host.getWidth() <= 0 || host.getHeight() <= 0)
                    return result;
                var renderer = renderer(host);
                var mask = renderer.pathMask(host, path, host.getWidth(), host.getHeight());
                renderer.drawIconContour(host, canvas,
                        new RectF(0, 0, host.getWidth(), host.getHeight()), 1f, mask);
            } catch (Exception | LinkageError e) {
                report(host, e);
            }
            return result;
        }, Canvas.class);
        deoptimize.accept(dragDraw);
        // Blur alpha and visibility are read at draw time by alpha(), so a change to either must
        // invalidate the folder icon for its contour to fade with the blur.
        for (var name : new String[] { "setAlpha", "setVisible" })
            installer.hook("com.meizu.flyme.launcher.utils.BackgroundBlurUtils", name, chain -> {
                var result = chain.proceed();
                if (folder.getAsBoolean()) {
                    var view = blurView.get(chain.getThisObject());
                    if (view instanceof View host && folderIcon.isInstance(host))
                        host.postInvalidateOnAnimation();
                }
                return result;
            }, name.equals("setAlpha") ? float.class : boolean.class);

        // Besides the hooked methods, the draw methods of related subclasses and callers are also
        // passed to deoptimize.
        deoptimizeByName(loader, deoptimize, PREVIEW, "drawBackground", "draw");
        deoptimizeByName(loader, deoptimize,
                "com.android.launcher3.folder.FolderIcon", "dispatchDraw", "onDraw", "draw");
        deoptimizeByName(loader, deoptimize, WIDGET,
                "dispatchDraw", "draw", "onLayout", "updateAppWidget");
        deoptimizeByName(loader, deoptimize, "com.android.launcher3.widget.LauncherAppWidgetHostView",
                "dispatchDraw", "draw", "onLayout", "updateAppWidget");
        deoptimizeByName(loader, deoptimize,
                "com.meizu.flyme.launcher.widget.FlymeLauncherAppWidgetHostView",
                "dispatchDraw", "draw", "onLayout", "updateAppWidget");
        deoptimizeByName(loader, deoptimize, POPUP,
                "onLayout", "showArrow", "addArrow", "flymeOrientAboutObject", "orientAboutObject");
        deoptimizeByName(loader, deoptimize,
                "com.android.launcher3.popup.PopupContainerWithArrow",
                "onLayout", "showArrow", "addArrow", "orientAboutObject");
        deoptimizeByName(loader, deoptimize,
                SPRING, "animateOpen");
        deoptimizeByName(loader, deoptimize,
                SPRING + "$$ExternalSyntheticLambda0",
                "run", "onAnimationStart", "onAnimationEnd");
        deoptimizeByName(loader, deoptimize,
                "com.android.launcher3.icons.FastBitmapDrawable", "draw");
        deoptimizeByName(loader, deoptimize,
                "com.android.launcher3.BubbleTextView", "onDraw", "draw");
        deoptimizeByName(loader, deoptimize,
                "com.meizu.flyme.launcher.utils.BackgroundBlurUtils", "setAlpha", "setVisible");
        // Every declared dispatchDraw of ViewGroup is passed, whatever its parameters.
        for (var method : ViewGroup.class.getDeclaredMethods())
            if (method.getName().equals("dispatchDraw"))
                deoptimize.accept(method);
    }

    /**
     * Passes every declared method of the class whose name is in names, including all overloads;
     * the break stops a method from being passed twice when names repeats. A missing class throws
     * ClassNotFoundException.
     */
    private static void deoptimizeByName(ClassLoader loader, Consumer<Method> deoptimize,
            String className, String... names) throws ClassNotFoundException {
        for (var method : loader.loadClass(className).getDeclaredMethods()) {
            var methodName = method.getName();
            for (var target : names)
                if (methodName.equals(target)) {
                    deoptimize.accept(method);
                    break;
                }
        }
    }

    /**
     * The first call loads settings with the application context and registers one observer on the
     * main looper. Later calls only add the host.
     */
    private void track(View host) {
        hosts.add(host);
        if (observer != null)
            return;
        var ctx = host.getContext().getApplicationContext();
        settings.accept(ctx);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Each change reloads settings and clears all mask caches, so every mask is
                // rebuilt on the next draw against the new settings.
                settings.accept(ctx);
                masks.clear();
                nextMaskScan.clear();
                iconMasks.clear();
                // Iterates a copy because reorienting or syncing a popup can run hooks that call
                // track and add to hosts mid-loop.
                for (var view : new ArrayList<>(hosts)) {
                    if (view == null)
                        continue;
                    // Popup views restore or hide their arrow, resync the pill and are reoriented
                    // if attached, so a toggle also moves an open menu.
                    if (arrow.getDeclaringClass().isInstance(view))
                        try {
                            suppressArrow(view, false);
                            if (menuPillHooks != null)
                                menuPillHooks.syncPopup(view);
                            if (view.isAttachedToWindow())
                                reorient.invoke(view);
                        } catch (ReflectiveOperationException e) {
                            report(view, e);
                        }
                    view.invalidate();
                }
            }
        };
        // Observes only the exact settings URI, not its descendants.
        ctx.getContentResolver().registerContentObserver(ModuleSettings.URI, false, observer);
    }

    /**
     * On first sight the button is matched by the resource entry name of its id; non-matching
     * views are cached with a null style, and containsKey keeps that check from running again.
     */
    private void styleClearButton(View host) throws Exception {
        if (!clearButtons.containsKey(host)) {
            boolean target = host.getId() != View.NO_ID
                    && "flyme_clear_all".equals(host.getResources().getResourceEntryName(host.getId()));
            clearButtons.put(host, target ? new ClearButtonStyle() : null);
            if (target)
                track(host);
        }
        var style = clearButtons.get(host);
        if (style == null)
            return;
        if (icon.getAsBoolean()) {
            // The replacement is loaded once from the module's package context and mutated so
            // state changes do not reach other users of the same resource.
            if (style.replacement == null) {
                var module = host.getContext().createPackageContext("dev.ralrolio.flymemod", 0);
                style.replacement = module.getDrawable(R.drawable.recents_clear_all_contour)
                        .mutate();
            }
            // The original background and tint are saved just before each swap; the tint is
            // cleared so it does not recolor the replacement.
            if (host.getBackground() != style.replacement) {
                style.original = host.getBackground();
                style.tint = host.getBackgroundTintList();
                host.setBackgroundTintList(null);
                host.setBackground(style.replacement);
            }
        } else if (host.getBackground() == style.replacement && style.replacement != null) {
            host.setBackground(style.original);
            host.setBackgroundTintList(style.tint);
            style.original = null;
            style.tint = null;
        }
    }

    /**
     * nativeUpdated=true means launcher code just set the arrow, so its visibility is recorded
     * anew; with false, only the first visibility is recorded, so the INVISIBLE this method sets
     * is never saved as the original.
     */
    private void suppressArrow(View host, boolean nativeUpdated) throws IllegalAccessException {
        var pointer = (View) arrow.get(host);
        if (menu.getAsBoolean()) {
            if (nativeUpdated || !arrowVisibility.containsKey(host))
                arrowVisibility.put(host, pointer.getVisibility());
            pointer.setVisibility(View.INVISIBLE);
        } else {
            // When the option is off the record is always dropped, but it is restored only if
            // native code did not just set the arrow itself.
            var previous = arrowVisibility.remove(host);
            if (previous != null && !nativeUpdated)
                pointer.setVisibility(previous);
        }
    }

    /**
     * No blur helper gives 1, a hidden blur gives 0, otherwise the blur's current alpha.
     */
    private float alpha(Object blur) throws IllegalAccessException {
        return blur == null ? 1f : blurVisible.getBoolean(blur) ? blurAlpha.getFloat(blur) : 0f;
    }

    /**
     * Logs at most once per view, so a failure repeated every frame does not flood the log.
     */
    private void report(View host, Throwable error) {
        if (errors.add(host))
            log.accept("Cannot render launcher background contour", error);
    }

    private static float density(View view) {
        return view.getResources().getDisplayMetrics().density;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        var field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * One renderer per host view, created lazily and dropped with the view.
     */
    private LauncherContourRenderer renderer(View host) throws Exception {
        var renderer = renderers.get(host);
        if (renderer == null) {
            renderer = new LauncherContourRenderer(host);
            renderers.put(host, renderer);
        }
        return renderer;
    }

    /**
     * Empty rects and fully transparent surfaces draw nothing; with zero blur smoothness no mask
     * is built and the renderer gets null.
     */
    private void drawSurface(View host, Canvas canvas, RectF rect, float radius,
            float alpha, Object blur) throws Exception {
        if (rect.isEmpty() || alpha <= 0f)
            return;
        var renderer = renderer(host);
        Bitmap mask = null;
        float smoothness = blur == null ? 0f : blurSmoothness.getFloat(blur);
        if (smoothness > 0f) {
            var shape = smoothShapes.computeIfAbsent(host, view -> new SmoothShape());
            // Sizes are rounded for the path cache key; a 120.4x80.6 rect caches a 120x81 path.
            int width = Math.round(rect.width()), height = Math.round(rect.height());
            // The smooth corner path is regenerated only when size, radius or smoothness changes;
            // otherwise the cached one is reused.
            if (shape.path == null || shape.width != width || shape.height != height
                    || shape.radius != radius || shape.smoothness != smoothness) {
                shape.path = (Path) generatePath.invoke(
                        null, 0f, 0f, (float) width, (float) height, smoothness, radius, false);
                shape.width = width;
                shape.height = height;
                shape.radius = radius;
                shape.smoothness = smoothness;
            }
            mask = renderer.pathMask(host, shape.path, width, height);
        }
        renderer.draw(host, canvas, rect, radius, alpha, mask);
    }

    /**
     * Applies only to popups anchored on a folder icon; the popup is moved so its edge lines up
     * with the folder background, with the arrow over its centre.
     */
    private void alignFolderMenu(View popup) {
        try {
            var anchor = (View) anchorView.invoke(popup);
            if (!folderIcon.isInstance(anchor) || !(popup.getParent() instanceof ViewGroup parent))
                return;
            // Folder background bounds are mapped into the parent's coordinates by the anchor's
            // global matrix followed by the inverse of the parent's; a non-invertible parent
            // matrix aborts.
            var rect = (Rect) folderBounds.invoke(folderPreview.invoke(anchor));
            var visible = new RectF(rect);
            var anchorMatrix = new Matrix();
            var parentMatrix = new Matrix();
            anchor.transformMatrixToGlobal(anchorMatrix);
            parent.transformMatrixToGlobal(parentMatrix);
            if (!parentMatrix.invert(parentMatrix))
                return;
            anchorMatrix.postConcat(parentMatrix);
            anchorMatrix.mapRect(visible);

            var insets = (Rect) parent.getClass().getMethod("getInsets").invoke(parent);
            boolean left = leftAligned.getBoolean(popup);
            float width = popup.getMeasuredWidth();
            float leftX = visible.left, rightX = visible.right - width;
            float preferred = left ? leftX : rightX;
            // If the preferred edge overflows the insets and the other edge fits, the side flips;
            // for parent width 1080, no insets, width 400 and a folder spanning 800 to 1000 while
            // left-aligned, 800+400 overflows, so 600 is used and left becomes false.
            if (preferred < insets.left
                    || preferred + width > parent.getWidth() - insets.right) {
                float alternate = left ? rightX : leftX;
                if (alternate >= insets.left
                        && alternate + width <= parent.getWidth() - insets.right) {
                    preferred = alternate;
                    left = !left;
                }
            }
            // A final clamp keeps the popup inside the insets; if it is wider than the space, the
            // left inset wins.
            preferred = Math.max(
                    insets.left, Math.min(preferred, parent.getWidth() - insets.right - width));
            leftAligned.setBoolean(popup, left);
            popup.setX(preferred);
            var pointer = (View) arrow.get(popup);
            pointer.setX(visible.centerX() - pointer.getMeasuredWidth() / 2f);
        } catch (ReflectiveOperationException | RuntimeException e) {
            report(popup, e);
        }
    }

    /**
     * Builds a contour mask and an inner shadow from the icon's bitmap, cached per drawable and
     * rebuilt when the bitmap instance, its generation id, the bounds size or the density changes.
     */
    private void drawIcon(View host, Drawable drawable, Canvas canvas) throws Exception {
        var pixels = (Bitmap) iconPixels.get(iconInfo.get(drawable));
        var bounds = drawable.getBounds();
        if (pixels == null || pixels.isRecycled() || bounds.isEmpty())
            return;
        var mask = iconMasks.get(drawable);
        float density = density(host);
        if (mask == null || mask.source != pixels || mask.generation != pixels.getGenerationId()
                || mask.width != bounds.width() || mask.height != bounds.height()
                || mask.density != density) {
            // Hardware bitmaps cannot be read back, so they are copied to a readable ARGB_8888
            // bitmap, and the copy is recycled once its pixels are read.
            var readable = pixels.getConfig() == Bitmap.Config.HARDWARE
                    ? pixels.copy(Bitmap.Config.ARGB_8888, false)
                    : pixels;
            int width = readable.getWidth(), height = readable.getHeight();
            int[] values = new int[width * height];
            readable.getPixels(values, 0, width, 0, 0, width, height);
            if (readable != pixels)
                readable.recycle();
            // The stroke is scaled from screen to bitmap pixels; a 192-pixel bitmap drawn in
            // 96-pixel bounds at density 3 gives 2*3*192/96 = 12.
            var maskBitmap = Bitmap.createBitmap(
                    IconContourPixels.mask(values, width, height, 2f * density * width / bounds.width()),
                    width, height, Bitmap.Config.ARGB_8888);
            // The mask is built first because this loop overwrites values with a two-level opacity
            // map (alpha at least 64 becomes opaque black) for the shadow.
            for (int i = 0; i < values.length; i++)
                values[i] = values[i] >>> 24 >= 64 ? 0xff000000 : 0;
            var shadowBitmap = Bitmap.createBitmap(
                    IconInnerShadow.pixels(values, width, height, 3f * density * width / bounds.width()),
                    width, height, Bitmap.Config.ARGB_8888);
            mask = new IconMask(pixels, maskBitmap, shadowBitmap, bounds, density);
            iconMasks.put(drawable, mask);
        }
        int count = canvas.save();
        float scale = iconScale.getFloat(drawable);
        // Scaling around the bounds centre by the drawable's own scale keeps the contour matched
        // to the icon as it animates.
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        try {
            iconShadowPaint.setAlpha(drawable.getAlpha());
            canvas.drawBitmap(mask.shadow, null, bounds, iconShadowPaint);
            scratchRectF.set(bounds);
            renderer(host).drawIcon(host, canvas, scratchRectF,
                    drawable.getAlpha() / 255f, mask.mask);
        } finally {
            canvas.restoreToCount(count);
        }
    }

    /**
     * Draws a contour over the largest visible child whose background is mostly opaque, mapped
     * into host coordinates; the mask is cached per host.
     */
    private void drawWidgetMask(ViewGroup host, Canvas canvas) throws Exception {
        var entry = masks.get(host);
        // A cached null means the last scan failed; before the retry time nothing is drawn, after
        // it the entry is dropped and scanning runs again.
        if (entry == null && masks.containsKey(host)) {
            long now = SystemClock.uptimeMillis();
            if (now < nextMaskScan.getOrDefault(host, 0L))
                return;
            masks.remove(host);
        }
        View background = entry == null ? null : entry.target.get();
        // The cached mask stays valid while its view is alive and keeps the same drawable and
        // size.
        if (background == null || surface(background) != entry.background
                || background.getWidth() != entry.width || background.getHeight() != entry.height) {
            var candidates = new ArrayList<View>();
            collect(host, candidates);
            // Largest area first, so the outermost background is tried before smaller decorations.
            candidates.sort(Comparator
                    .comparingLong((View view) -> (long) view.getWidth() * view.getHeight())
                    .reversed());
            WidgetMask mask = null;
            for (var candidate : candidates) {
                var image = backgroundMask(candidate);
                if (image != null) {
                    mask = new WidgetMask(candidate, image);
                    break;
                }
            }
            if (mask == null) {
                // No usable background was found; wait before scanning this widget again.
                masks.put(host, null);
                nextMaskScan.put(host, SystemClock.uptimeMillis() + 500L);
                return;
            }
            masks.put(host, mask);
            entry = mask;
            background = mask.target.get();
        }
        if (background == null || !background.isShown())
            return;
        // Maps the background view into host coordinates via its global matrix times the host's
        // inverse; a non-invertible host matrix skips drawing.
        scratchTransform.reset();
        scratchInverse.reset();
        background.transformMatrixToGlobal(scratchTransform);
        host.transformMatrixToGlobal(scratchInverse);
        if (!scratchInverse.invert(scratchInverse))
            return;
        scratchTransform.postConcat(scratchInverse);
        float alpha = 1f;
        // Multiplies alphas from the background up to the host; if the chain reaches a non-View
        // parent, the view is not under this host and nothing is drawn.
        for (var view = background; view != host; view = (View) view.getParent()) {
            alpha *= view.getAlpha();
            if (!(view.getParent() instanceof View)) {
                return;
            }
        }
        int count = canvas.save();
        try {
            // For a pressed widget, the host child that holds the background is scaled by the
            // widget scale around its icon bounds; title containers and custom-tagged children are
            // left unscaled.
            if (pressedWidget.isInstance(host) && background != host) {
                var child = background;
                while (child.getParent() instanceof View parent && parent != host)
                    child = parent;
                if (!widgetTitle.isInstance(child) && !customWidgetTag.equals(child.getTag())) {
                    pressedWidgetBounds.invoke(host, child, scratchRect);
                    float scale = ((Number) widgetScale.invoke(host)).floatValue();
                    canvas.scale(scale, scale,
                            scratchRect.exactCenterX(), scratchRect.exactCenterY());
                }
            }
            canvas.concat(scratchTransform);
            scratchRectF.set(0, 0, entry.width, entry.height);
            // The rect uses the size recorded at scan time, and the corner shape comes from the
            // edge mask, so the radius is 0.
            renderer(host).draw(host, canvas, scratchRectF, 0f, alpha, entry.edge);
        } finally {
            canvas.restoreToCount(count);
        }
    }

    /**
     * Depth-first: a hidden or fully transparent view skips its whole subtree; views with a
     * surface and a positive size are added.
     */
    private static void collect(View view, List<View> result) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f)
            return;
        if (surface(view) != null && view.getWidth() > 0 && view.getHeight() > 0)
            result.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), result);
        }
    }

    /**
     * A view's background, or an ImageView's image when it has no background.
     */
    private static Drawable surface(View view) {
        var drawable = view.getBackground();
        return drawable == null && view instanceof ImageView image ? image.getDrawable() : drawable;
    }

    /**
     * Renders the view's surface into a bitmap whose longer side is at most 512; for 1024x600 the
     * scale is 0.5 and the bitmap 512x300. Callers pass views from collect, so the surface is
     * non-null.
     */
    private static Bitmap backgroundMask(View view) {
        var drawable = surface(view);
        float scale = Math.min(1f, 512f / Math.max(view.getWidth(), view.getHeight()));
        int width = Math.max(1, Math.round(view.getWidth() * scale));
        int height = Math.max(1, Math.round(view.getHeight() * scale));
        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        var canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        // The drawable belongs to the live view, so its bounds are saved and always put back after
        // drawing.
        var oldBounds = new Rect(drawable.getBounds());
        try {
            // An ImageView image is drawn through its padding and image matrix to match its
            // on-screen placement; a background is stretched to the view bounds.
            if (view.getBackground() == null && view instanceof ImageView imageView) {
                canvas.translate(view.getPaddingLeft(), view.getPaddingTop());
                canvas.concat(imageView.getImageMatrix());
                drawable.draw(canvas);
            } else {
                drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
                drawable.draw(canvas);
            }
        } finally {
            drawable.setBounds(oldBounds);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        int opaque = 0;
        for (int pixel : pixels)
            if ((pixel >>> 24) >= 8)
                opaque++;
        // Fewer than half the pixels with alpha at least 8 means the view is not treated as a
        // background and null is returned.
        if (opaque < pixels.length * 0.5)
            return null;
        // Stroke is 2 dp converted to bitmap pixels by the same scale.
        return distanceMask(pixels, width, height, 2f * density(view) * scale);
    }

    // Two-pass chamfer distance transform: the red channel holds the distance of each
    // opaque pixel to the nearest transparent pixel or image edge, relative to the stroke.
    static Bitmap distanceMask(int[] pixels, int width, int height, float stroke) {
        // Distances are capped at stroke+0.5, so anything farther than the band counts the same;
        // stroke 6 gives a cap of 6.5.
        float cap = stroke + 0.5f;
        float diagonal = 1.41421356237f;
        var distance = new float[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                // Pixels with alpha under 8 start at 0; opaque ones start at their distance to the
                // image border, where a border pixel counts 1.
                distance[index] = (pixels[index] >>> 24) < 8 ? 0 : Math.min(cap,
                        Math.min(Math.min(x + 1, width - x), Math.min(y + 1, height - y)));
            }
        }
        // The forward pass takes the left and upper neighbours plus 1, and the upper diagonals
        // plus √2.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                float value = distance[index];
                if (x > 0)
                    value = Math.min(value, distance[index - 1] + 1f);
                if (y > 0) {
                    value = Math.min(value, distance[index - width] + 1f);
                    if (x > 0)
                        value = Math.min(value, distance[index - width - 1] + diagonal);
                    if (x + 1 < width)
                        value = Math.min(value, distance[index - width + 1] + diagonal);
                }
                distance[index] = value;
            }
        }
        // The backward pass does the same from the right and lower neighbours, completing the
        // chamfer estimate.
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int index = y * width + x;
                float value = distance[index];
                if (x + 1 < width)
                    value = Math.min(value, distance[index + 1] + 1f);
                if (y + 1 < height) {
                    value = Math.min(value, distance[index + width] + 1f);
                    if (x > 0)
                        value = Math.min(value, distance[index + width - 1] + diagonal);
                    if (x + 1 < width)
                        value = Math.min(value, distance[index + width + 1] + diagonal);
                }
                distance[index] = value;
            }
        }
        var mask = new int[pixels.length];
        for (int i = 0; i < mask.length; i++) {
            if ((pixels[i] >>> 24) >= 8) {
                // Alpha ramps from 0 at distance 0.5 to full at stroke+0.5; with stroke 6, a
                // border pixel at distance 1 gives round(0.5/6*255) = 21. Transparent source
                // pixels stay fully transparent.
                int alpha = Math.round(Math.min(
                        1f, Math.max(0f, distance[i] - 0.5f) / stroke) * 255f);
                mask[i] = alpha << 16 | 0xff000000;
            }
        }
        return Bitmap.createBitmap(mask, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Cached smooth corner path, with the size, radius and smoothness it was generated for.
     */
    private static final class SmoothShape {
        Path path;
        int width;
        int height;
        float radius;
        float smoothness;
    }

    /**
     * Overlay drawable that paints the popup contour; it holds the popup weakly because it is also
     * the value in the menus weak map, where a strong reference to the key would keep the popup
     * alive.
     */
    private final class MenuContour extends Drawable {
        private final java.lang.ref.WeakReference<View> owner;

        MenuContour(View host) {
            owner = new java.lang.ref.WeakReference<>(host);
        }

        @Override
        public void draw(Canvas canvas) {
            var host = owner.get();
            // The menu toggle is read at draw time, so switching it off hides the contour without
            // removing the drawable.
            if (host == null || !menu.getAsBoolean())
                return;
            try {
                renderer(host).drawMenu(host, canvas,
                        new RectF(0, 0, host.getWidth(), host.getHeight()), menuRadius.getFloat(host));
            } catch (Exception | LinkageError e) {
                report(host, e);
            }
        }

        /**
         * Alpha and color filter are ignored; the renderer decides how the contour is painted.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Holds the background view weakly for the same weak-map reason, along with its drawable and
     * size at scan time, which drawWidgetMask uses to tell whether the mask is stale.
     */
    private static final class WidgetMask {

        WidgetMask(View target, Bitmap edge) {
            this.target = new java.lang.ref.WeakReference<>(target);
            this.background = surface(target);
            this.width = target.getWidth();
            this.height = target.getHeight();
            this.edge = edge;
        }

        final java.lang.ref.WeakReference<View> target;
        final Drawable background;
        final int width, height;
        final Bitmap edge;
    }

    /**
     * The background and tint in use before the swap, kept so they can be restored when icon
     * contours are turned off.
     */
    private static final class ClearButtonStyle {
        Drawable original;
        Drawable replacement;
        ColorStateList tint;
    }

    /**
     * The source bitmap and its generation id detect both a replaced bitmap and pixels rewritten
     * in place.
     */
    private static final class IconMask {
        final Bitmap source, mask, shadow;
        final int generation, width, height;
        final float density;

        IconMask(Bitmap source, Bitmap mask, Bitmap shadow, Rect bounds, float density) {
            this.source = source;
            this.mask = mask;
            this.shadow = shadow;
            generation = source.getGenerationId();
            width = bounds.width();
            height = bounds.height();
            this.density = density;
        }
    }
}
