/*
 * Recolors notification backgrounds in the system UI and reshapes their corners, following
 * settings that are read through suppliers. install registers interceptors around outline-path,
 * background, blur, tint and draw methods. Each interceptor first passes the view's context to
 * settings, then substitutes a color from backgroundColor and a radius from radius. Per-view data
 * lives in weak maps keyed by view, so entries disappear with their views and the native values
 * can be restored when a feature is switched off. State objects watch attach and pre-draw events
 * and re-run setBackground when an input has changed, while refresh walks every cached view to
 * reapply or restore it.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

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

final class NotificationAppearanceHooks {

    /**
     * Fixed colors for floating notifications in night mode. backgroundColor picks one of them in
     * place of the configured opacity, using the blur variant where the background is blurred.
     */
    private static final int DARK_BLUR_COLOR = 0xB21A1A1A;
    private static final int DARK_SOLID_COLOR = 0xFF1A1A1A;
    private final BooleanSupplier dismissBackground;
    /**
     * One shared instance, so the ImageView hook can tell by identity whether the icon's current
     * filter is the gray tint it applied. SRC_ATOP keeps the icon's own alpha shape.
     */
    private final ColorFilter dismissFilter = new PorterDuffColorFilter(
            0xFF808080, PorterDuff.Mode.SRC_ATOP);
    /**
     * Caches, per Resources, whether a view id resolves to a dismiss entry name. The keys are
     * weak, so a discarded Resources drops its cache.
     */
    private final Map<Resources, SparseBooleanArray> dismissIds = new WeakHashMap<>();
    /**
     * Holds the filter each dismiss icon had before the gray tint. While this map is non-empty the
     * ImageView hook keeps running, so tints can still be undone after the switch is turned off.
     */
    private final Map<ImageView, ColorFilter> dismissOriginals = new WeakHashMap<>();

    private final Consumer<Context> settings;
    private final BooleanSupplier light;
    private final BooleanSupplier dark;
    private final IntSupplier lightOpacity;
    private final IntSupplier darkOpacity;
    private final BooleanSupplier corners;
    private final IntSupplier percent;
    private final TileCornerHooks tileCorners;
    private final BiConsumer<String, Throwable> log;

    /**
     * Reflective handles are resolved once here. Any class or public member that cannot be found
     * makes the constructor throw as a whole.
     */
    private final Class<?> rowClass;
    private final Class<?> landscapeClass;
    private final Class<?> stackClass;
    private final Field stackExpanded;
    private final Method pinned;
    private final Method animatingAway;
    private final Class<?> backgroundClass;
    private final Class<?> mediaClass;
    private final Field clipRadius;
    private final Field roundable;
    private final Field maxRadius;
    private final Field mediaRadius;
    private final Field pushBackground;
    private final Field flymeBackground;
    private final Field nativeBackground;
    private final Method rowBackground;
    private final Method mediaBackground;
    private final Method landscapeBackground;
    private final Method applyRoundness;
    private final Method tintNoBlur;
    private final Method backgroundBounds;
    private final Field backgroundRadii;
    private final Field backgroundRadius;
    /**
     * Resolved lazily from the first header wrapper that is seen. Later wrappers are assumed to
     * share that class.
     */
    private Field headerRoundableState;
    /**
     * Maps each header wrapper to its maximum corner radius from before the override.
     */
    private final Map<Object, Float> headerRadii = new WeakHashMap<>();
    private Method setMaxRadiusMethod;
    private final Map<View, Float> imageRadii = new WeakHashMap<>();
    private final Map<View, Float> maskRadii = new WeakHashMap<>();
    /**
     * The State is also kept alive as an attach listener on its view, so the weak reference stays
     * set for as long as the view holds that listener.
     */
    private final Map<View, WeakReference<State>> states = new WeakHashMap<>();
    private final Map<View, BackgroundCorners> backgroundCorners = new WeakHashMap<>();
    private final Map<View, NotificationCornerPath> clipPaths = new WeakHashMap<>();

    /**
     * getField and getMethod only find public members, so every field and method named below must
     * be public on the loaded class or one of its superclasses.
     */
    NotificationAppearanceHooks(ClassLoader loader, Consumer<Context> settings, BooleanSupplier light,
            BooleanSupplier dark, IntSupplier lightOpacity, IntSupplier darkOpacity,
            BooleanSupplier dismissBackground, BooleanSupplier corners,
            IntSupplier percent, TileCornerHooks tileCorners, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.settings = settings;
        this.light = light;
        this.dark = dark;
        this.lightOpacity = lightOpacity;
        this.darkOpacity = darkOpacity;
        this.corners = corners;
        this.dismissBackground = dismissBackground;
        this.percent = percent;
        this.tileCorners = tileCorners;
        this.log = log;

        rowClass = loader.loadClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow");
        landscapeClass = loader.loadClass(
                "com.flyme.notification.view.LandscapeHeadsUpNotificationView");
        stackClass = loader.loadClass(
                "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout");
        stackExpanded = stackClass.getField("mIsExpanded");
        pinned = rowClass.getMethod("isPinned");
        animatingAway = rowClass.getMethod("isHeadsUpAnimatingAway");
        backgroundClass = loader.loadClass(
                "com.android.systemui.statusbar.notification.row.NotificationBackgroundView");
        mediaClass = loader.loadClass(
                "com.flyme.systemui.media.controls.ui.view.MediaCarouseTransitionLayout");
        clipRadius = rowClass.getField("mClipCornerRadius");
        roundable = rowClass.getField("mRoundableState");
        maxRadius = loader.loadClass(
                "com.android.systemui.statusbar.notification.RoundableState").getField("maxRadius");
        mediaRadius = mediaClass.getField("mClipCornerRadius");
        pushBackground = rowClass.getField("mPushNotificationBg");
        flymeBackground = rowClass.getField("mBackgroundFlyme");
        nativeBackground = backgroundClass.getField("mBackground");
        rowBackground = rowClass.getMethod("setBackground");
        mediaBackground = mediaClass.getMethod("setBackground");
        landscapeBackground = landscapeClass.getMethod("setBackground");
        applyRoundness = rowClass.getMethod("applyRoundnessAndInvalidate");
        tintNoBlur = backgroundClass.getMethod("setTintForNoBlur", int.class);
        backgroundBounds = backgroundClass.getMethod("calculateBackgroundBounds");
        backgroundRadii = backgroundClass.getField("mCornerRadii");
        backgroundRadius = backgroundClass.getField("mClipCornerRadius");
    }

    /**
     * Chooses between the dark and light switches using the view's current night mode.
     */
    private boolean enabled(View view) {
        return (night(view) ? dark : light).getAsBoolean();
    }

    /**
     * The opacity is taken from the light or dark setting according to night mode. The blur flag
     * selects the color variant that is used over a blurred background.
     */
    private int color(View view, boolean blur) {
        int value = NotificationBackgroundOpacity.effective(
                lightOpacity.getAsInt(), darkOpacity.getAsInt(), night(view));
        return NotificationBackgroundOpacity.color(value, blur);
    }

    /**
     * The percentage is clamped to 10–50 of the cell side. For example, a side of 120 px with a
     * setting of 70 gives 50 % and 60 px, and a setting of 5 gives 10 % and 12 px.
     */
    float radius(View view) {
        float side = tileCorners.cellSide(view);
        int value = Math.max(10, Math.min(50, percent.getAsInt()));
        return side * value / 100f;
    }

    /**
     * Only these three view kinds have their arguments rewritten in the shared blur helpers. Any
     * other view passes through those helpers unchanged.
     */
    private boolean target(View view) {
        return backgroundClass.isInstance(view) || mediaClass.isInstance(view)
                || landscapeClass.isInstance(view);
    }

    /**
     * Landscape heads-up views always count as floating. Otherwise the walk climbs to the first
     * row ancestor. A row that is neither pinned nor animating away is not floating. A pinned row
     * counts as floating unless its nearest stack layout ancestor is expanded, and it also counts
     * as floating when there is no stack ancestor. A view with no row ancestor is not floating.
     */
    private boolean floating(View view) throws ReflectiveOperationException {
        if (landscapeClass.isInstance(view)) {
            return true;
        }
        View current = view;
        while (current != null) {
            if (rowClass.isInstance(current)) {
                if (!(Boolean) pinned.invoke(current) && !(Boolean) animatingAway.invoke(current)) {
                    return false;
                }
                ViewParent parent = current.getParent();
                View stack = parent instanceof View ? (View) parent : null;
                while (stack != null) {
                    if (stackClass.isInstance(stack)) {
                        return !stackExpanded.getBoolean(stack);
                    }
                    parent = stack.getParent();
                    stack = parent instanceof View ? (View) parent : null;
                }
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Night mode is read from the view's own resources, so it follows that view's configuration.
     */
    private boolean night(View view) {
        Configuration configuration = view.getResources().getConfiguration();
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * When the switch is off the native color passes through unchanged. When it is on the native
     * value is ignored: a floating view at night gets the fixed dark color, and any other view
     * gets the configured opacity color.
     */
    private int backgroundColor(View view, int nativeColor, boolean blur)
            throws ReflectiveOperationException {
        if (!enabled(view)) return nativeColor;
        if (night(view) && floating(view)) {
            return blur ? DARK_BLUR_COLOR : DARK_SOLID_COLOR;
        }
        return color(view, blur);
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(
                "com.android.systemui.statusbar.notification.row.ExpandableOutlineView",
                "getRoundedRectPath",
                chain -> {
                    View row = (View) chain.getThisObject();
                    // ExpandableOutlineView has other subclasses, and those keep the native path.
                    if (!rowClass.isInstance(row)) return chain.proceed();
                    // Settings are refreshed before corners is read, so the decision reflects the
                    // latest values.
                    settings.accept(row.getContext());
                    if (!corners.getAsBoolean()) return chain.proceed();
                    // Arguments 0–3 are the bounds, 4 and 5 the top and bottom radii, and 6 the
                    // output path. The cached per-row shape is copied into the caller's path, and
                    // the native method is skipped by returning null.
                    NotificationCornerPath shape = clipPaths.computeIfAbsent(
                            row, ignored -> new NotificationCornerPath());
                    Path result = (Path) chain.getArg(6);
                    result.set(shape.update(
                            (Integer) chain.getArg(0), (Integer) chain.getArg(1),
                            (Integer) chain.getArg(2), (Integer) chain.getArg(3),
                            (Float) chain.getArg(4), (Float) chain.getArg(5)));
                    return null;
                },
                int.class, int.class, int.class, int.class, float.class, float.class, Path.class);
        installer.hook(backgroundClass.getName(), "setCustomBackground", chain -> {
            // The original runs first, so the corner update sees the newly set drawable.
            Object result = chain.proceed();
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            updateBackgroundCorners(view);
            return result;
        }, Drawable.class);
        installer.hook(backgroundClass.getName(), "onDraw", chain -> {
            // Fast exit only when corners are off and no view was ever altered. Otherwise the call
            // continues so updateBackgroundCorners can restore outlines that were changed earlier.
            if (!corners.getAsBoolean() && backgroundCorners.isEmpty()) return chain.proceed();
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            BackgroundCorners state = updateBackgroundCorners(view);
            if (state == null) return chain.proceed();
            Canvas canvas = (Canvas) chain.getArg(0);
            // The clip is undone in finally, so it cannot leak into later drawing even if the
            // original draw throws.
            int checkpoint = canvas.save();
            try {
                canvas.clipPath(state.shape.path);
                return chain.proceed();
            } finally {
                canvas.restoreToCount(checkpoint);
            }
        }, Canvas.class);
        installer.hook("android.widget.ImageView", "onDraw", chain -> {
            if (!dismissBackground.getAsBoolean() && dismissOriginals.isEmpty()) return chain.proceed();
            ImageView icon = (ImageView) chain.getThisObject();
            // Views without an id are rejected before the costlier name lookup.
            if (icon.getId() == View.NO_ID) return chain.proceed();
            boolean dismiss = isDismissIcon(icon);
            // Settings are refreshed only for dismiss icons, which keeps the common ImageView draw
            // cheap.
            if (dismiss) settings.accept(icon.getContext());
            // In light mode with the switch on, the dismiss icon is tinted gray; otherwise any
            // earlier tint is replaced by the original filter on the next draw.
            if (dismiss && !night(icon) && dismissBackground.getAsBoolean()) {
                // The identity check stops repeated draws from overwriting the saved original with
                // the gray filter itself.
                if (icon.getColorFilter() != dismissFilter) {
                    dismissOriginals.put(icon, icon.getColorFilter());
                    icon.setColorFilter(dismissFilter);
                }
            } else if (!dismissOriginals.isEmpty() && dismissOriginals.containsKey(icon)) {
                ColorFilter original = dismissOriginals.remove(icon);
                // The original is put back only if the gray filter is still set. A filter applied
                // by other code in the meantime is left alone.
                if (icon.getColorFilter() == dismissFilter) icon.setColorFilter(original);
            }
            return chain.proceed();
        }, Canvas.class);

        // Corner radii are adjusted before the original setBackground runs and the resulting
        // background is tinted after it.
        installer.hook(
                "com.android.systemui.statusbar.notification.row.ActivatableNotificationView",
                "setBackground",
                chain -> {
                    View row = (View) chain.getThisObject();
                    // The hooked class is a superclass of the row, so other subclasses run
                    // unmodified.
                    if (!rowClass.isInstance(row)) return chain.proceed();
                    settings.accept(row.getContext());
                    // observe makes sure the State exists and listens to its view. prepare writes
                    // the radius fields before the original runs, and finish tints the result and
                    // caches the inputs afterwards.
                    State state = observe(row);
                    state.prepare();
                    Object result = chain.proceed();
                    state.finish();
                    return result;
                });

        installer.hook(backgroundClass.getName(), "setBlurBackground", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            // The arguments are copied so they can be changed. Index 1 is the color and index 2
            // the radius, rounded to an int because this method takes an int.
            Object[] arguments = chain.getArgs().toArray();
            arguments[1] = backgroundColor(view, (Integer) arguments[1], true);
            if (corners.getAsBoolean()) arguments[2] = Math.round(radius(view));
            return chain.proceed(arguments);
        }, boolean.class, int.class, int.class);
        installer.hook(backgroundClass.getName(), "setTintForNoBlur", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            // The single argument is the tint color, which is replaced by the computed solid
            // color.
            return chain.proceed(new Object[]{
                    backgroundColor(view, (Integer) chain.getArg(0), false)
            });
        }, int.class);
        installer.hook(landscapeClass.getName(), "setBackground", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            State state = observe(view);
            // The tint from the last pass is removed before the original runs, so the drawable
            // starts from its own filter. finish may then apply a new one.
            state.restoreLandscapeTint();
            state.prepare();
            Object result = chain.proceed();
            state.finish();
            return result;
        });
        installer.hook(mediaClass.getName(), "setBackground", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            State state = observe(view);
            state.prepare();
            Object result = chain.proceed();
            state.finish();
            return result;
        });
        installer.hook(
                "com.flyme.systemui.utils.MzBlurUtils",
                "setBackgroundBlurDrawable",
                chain -> {
                    // The view is the first argument. Index 4 is the color and index 3 the radius.
                    // Landscape views keep the radius they were given.
                    View view = (View) chain.getArg(0);
                    if (!target(view)) return chain.proceed();
                    settings.accept(view.getContext());
                    Object[] arguments = chain.getArgs().toArray();
                    arguments[4] = backgroundColor(view, (Integer) arguments[4], true);
                    if (corners.getAsBoolean() && !landscapeClass.isInstance(view)) {
                        arguments[3] = radius(view);
                    }
                    return chain.proceed(arguments);
                },
                View.class, int.class, float.class, float.class, int.class, boolean.class,
                int.class);
        installer.hook(
                "com.flyme.systemui.wallpaper.WallpaperBlurDrawableManager",
                "addBlurDrawableTo",
                chain -> {
                    // Index 1 is the color and index 2 the radius.
                    View view = (View) chain.getArg(0);
                    if (!target(view)) return chain.proceed();
                    settings.accept(view.getContext());
                    Object[] arguments = chain.getArgs().toArray();
                    arguments[1] = backgroundColor(view, (Integer) arguments[1], true);
                    // Landscape heads-up views keep their native blur radius.
                    if (corners.getAsBoolean() && !landscapeClass.isInstance(view)) {
                        arguments[2] = radius(view);
                    }
                    return chain.proceed(arguments);
                },
                View.class, int.class, float.class);
        installer.hook(
                "com.flyme.systemui.wallpaper.WallpaperBlurDrawableManager",
                "setAllForegroundColor",
                chain -> {
                    // The call is rebuilt with the same view and the substituted color.
                    View view = (View) chain.getArg(0);
                    if (!target(view)) return chain.proceed();
                    settings.accept(view.getContext());
                    return chain.proceed(new Object[]{view, backgroundColor(
                            view, (Integer) chain.getArg(1), true)});
                },
                View.class, int.class);
    }

    /**
     * Returns null when corners are off. In that case it also restores any replaced outline and
     * drops the map entry, so later draws take the fast path. When corners are on the entry is
     * created on first use and updated on every call.
     */
    private BackgroundCorners updateBackgroundCorners(View view)
            throws ReflectiveOperationException {
        BackgroundCorners state = backgroundCorners.get(view);
        if (!corners.getAsBoolean()) {
            if (state != null) {
                state.restore(view);
                backgroundCorners.remove(view);
            }
            return null;
        }
        if (state == null) {
            state = new BackgroundCorners();
            backgroundCorners.put(view, state);
        }
        state.update(view);
        return state;
    }

    // Results are cached per Resources because this runs on every ImageView draw.
    private boolean isDismissIcon(ImageView icon) {
        int id = icon.getId();
        // Id 0 is rejected as well as NO_ID.
        if (id == View.NO_ID || id == 0) return false;
        Resources resources = icon.getResources();
        SparseBooleanArray ids = dismissIds.get(resources);
        if (ids == null) {
            ids = new SparseBooleanArray();
            dismissIds.put(resources, ids);
        }
        int index = ids.indexOfKey(id);
        if (index >= 0) return ids.valueAt(index);
        boolean dismiss = false;
        try {
            // Ids with no resource entry throw NotFoundException. They are cached as false, so the
            // lookup is not repeated on later draws.
            String name = resources.getResourceEntryName(id);
            dismiss = name.equals("dismiss_view") || name.equals("filter_dismiss_view");
        } catch (Resources.NotFoundException ignored) {}
        ids.put(id, dismiss);
        return dismiss;
    }

    /**
     * A new State is made when none exists or the old one has been collected. The attach listener
     * fires only on future attaches, so a view that is already attached gets the attach call made
     * by hand.
     */
    private State observe(View view) {
        WeakReference<State> reference = states.get(view);
        State state = reference == null ? null : reference.get();
        if (state == null) {
            state = new State(view);
            states.put(view, new WeakReference<>(state));
            view.addOnAttachStateChangeListener(state);
            if (view.isAttachedToWindow()) state.onViewAttachedToWindow(view);
        }
        return state;
    }

    // Overrides the group header's maximum corner radius and remembers the original per wrapper
    // so it can be restored when corners are turned off.
    void configureHeader(Object wrapper, View content) throws ReflectiveOperationException {
        if (headerRoundableState == null) {
            headerRoundableState = wrapper.getClass().getField("mRoundableState");
        }
        // A null roundable state leaves the header unchanged, and no original is recorded for it.
        Object state = headerRoundableState.get(wrapper);
        if (state == null) return;
        if (setMaxRadiusMethod == null) {
            setMaxRadiusMethod = state.getClass().getMethod("setMaxRadius", float.class);
        }
        if (corners.getAsBoolean()) {
            // putIfAbsent keeps the first native value, so applying the override again does not
            // record the overridden radius as the original.
            headerRadii.putIfAbsent(wrapper, maxRadius.getFloat(state));
            setMaxRadiusMethod.invoke(state, radius(content));
            return;
        }
        // Restores only a value recorded earlier. A header that was never overridden is left as it
        // is.
        Float original = headerRadii.remove(wrapper);
        if (original != null) setMaxRadiusMethod.invoke(state, (float) original);
    }

    // Remembers the native radius so refresh() can reapply or restore it.
    float imageRadius(View view, float nativeRadius) {
        if (corners.getAsBoolean()) {
            // The native radius is kept in the map while corners are on, and the entry is removed
            // when they are off.
            imageRadii.put(view, nativeRadius);
            return radius(view);
        }
        imageRadii.remove(view);
        return nativeRadius;
    }

    // Overrides the media mask's corner radius, keeping the original for restoring.
    void configureMediaMask(View view) {
        Drawable background = view.getBackground();
        // Only GradientDrawable backgrounds have a single corner radius to override. Any other
        // background is ignored.
        if (!(background instanceof GradientDrawable)) return;
        GradientDrawable rectangle = (GradientDrawable) background;
        if (corners.getAsBoolean()) {
            maskRadii.putIfAbsent(view, rectangle.getCornerRadius());
            // mutate gives this drawable its own state, so the new radius does not reach other
            // drawables loaded from the same resource.
            rectangle.mutate();
            rectangle.setCornerRadius(radius(view));
            return;
        }
        Float original = maskRadii.remove(view);
        if (original != null) rectangle.setCornerRadius(original);
    }

    /**
     * Each pass iterates over a copy, because the updates it calls remove entries from the same
     * maps.
     */
    void refresh() {
        for (View view : new ArrayList<>(backgroundCorners.keySet())) {
            try {
                // Failures are logged per background view, so one bad view does not stop the
                // others.
                updateBackgroundCorners(view);
                view.invalidate();
            } catch (ReflectiveOperationException e) {
                log.accept("Cannot refresh natural notification corners", e);
            }
        }
        try {
            for (Object wrapper : new ArrayList<>(headerRadii.keySet())) {
                // The content view is read from the wrapper's mView field so the radius is
                // measured against it.
                View content = (View) wrapper.getClass().getField("mView").get(wrapper);
                configureHeader(wrapper, content);
            }
            for (View view : new ArrayList<>(maskRadii.keySet())) configureMediaMask(view);
            for (View view : new ArrayList<>(imageRadii.keySet())) {
                float radius = corners.getAsBoolean() ? radius(view)
                        : imageRadii.remove(view);
                // setRound is looked up on each view's runtime class. Headers, masks and images
                // share one try, so a failure ends all three passes at that point.
                view.getClass().getMethod("setRound", float.class).invoke(
                        view, (float) imageRadii.getOrDefault(view, radius));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.accept("Cannot refresh notification header or media mask corners", e);
        }
        // States whose reference has been cleared are skipped. update then decides for itself
        // whether anything changed.
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            if (state != null) state.update();
        }
    }

    /**
     * Clip path and outline replacement for notification background views. It remembers the
     * outline provider and clip flag that were in place before, so restore can put them back.
     */
    private final class BackgroundCorners {
        final NotificationCornerPath shape = new NotificationCornerPath();
        boolean clip;
        ViewOutlineProvider original;
        /**
         * Returns the shared shape path, so every change to the shape shows up once the outline is
         * invalidated.
         */
        final ViewOutlineProvider outline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline output) {
                output.setPath(shape.path);
            }
        };

        void update(View view) throws ReflectiveOperationException {
            // With a layered native background the radii come from the eight-value corner array:
            // index 0 is the top-left radius and index 4 the bottom-right one. Otherwise a single
            // clip radius is used for both the top and the bottom.
            Rect bounds = (Rect) backgroundBounds.invoke(view);
            float top;
            float bottom;
            if (nativeBackground.get(view) instanceof LayerDrawable) {
                float[] radii = (float[]) backgroundRadii.get(view);
                top = radii[0];
                bottom = radii[4];
            } else {
                top = bottom = ((Number) backgroundRadius.get(view)).floatValue();
            }
            // The generation id changes only when the path is rebuilt, so the outline is
            // invalidated only when the shape actually moved.
            int token = shape.path.getGenerationId();
            shape.update(bounds.left, bounds.top, bounds.right, bounds.bottom, top, bottom);
            // On the first call, or after another provider has replaced this one, the current
            // provider and clip flag are captured before the override is installed.
            if (view.getOutlineProvider() != outline) {
                original = view.getOutlineProvider();
                clip = view.getClipToOutline();
                view.setOutlineProvider(outline);
                view.setClipToOutline(true);
            } else if (token != shape.path.getGenerationId()) {
                view.invalidateOutline();
            }
        }

        void restore(View view) {
            // Nothing is restored when some other provider has since taken over.
            if (view.getOutlineProvider() == outline) {
                view.setOutlineProvider(original);
                view.setClipToOutline(clip);
                view.invalidateOutline();
            }
        }
    }

    /**
     * Per-view controller for rows, media and landscape views. prepare and finish bracket each
     * setBackground call. While the view is attached a pre-draw listener calls update, which
     * re-runs setBackground when any cached input differs.
     */
    private final class State implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnPreDrawListener {
        final WeakReference<View> owner;
        final boolean media;
        final boolean landscape;
        /**
         * The path is rebuilt from the current size and radius on every outline query. It is used
         * only by media and landscape views.
         */
        final ViewOutlineProvider outline = new ViewOutlineProvider() {
            final NotificationCornerPath shape = new NotificationCornerPath();
            @Override
            public void getOutline(View view, Outline output) {
                output.setPath(shape.update(0f, 0f, view.getWidth(), view.getHeight(),
                        radius(view), radius(view)));
            }
        };
        /**
         * The original values are captured on the first prepare with corners on. saved marks them
         * as valid and is cleared once they have been restored.
         */
        ViewOutlineProvider originalOutline;
        boolean originalClip;
        float originalRadius;
        float originalMax;
        boolean saved;
        /**
         * Initial values held until the first finish fills the cache.
         */
        int lastColor = Integer.MIN_VALUE;
        float lastRadius = -1f;
        boolean lastEnabled;
        boolean lastCorners;
        boolean lastFloating;
        boolean lastNight;
        /**
         * Set while update re-invokes setBackground, so a nested update call returns at once.
         */
        boolean running;
        /**
         * After a failure, update stops trying until the view is detached.
         */
        boolean failed;
        /**
         * The mutated landscape drawable that was tinted, together with the filter it had before,
         * both cleared by restoreLandscapeTint.
         */
        Drawable tintedLandscape;
        ColorFilter originalLandscapeFilter;
        ViewTreeObserver observer;

        State(View view) {
            owner = new WeakReference<>(view);
            media = mediaClass.isInstance(view);
            landscape = landscapeClass.isInstance(view);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Skips the call when it is already registered on this live observer. That avoids a
            // duplicate listener when observe's manual call is followed by the real attach event.
            if (observer == view.getViewTreeObserver() && observer.isAlive()) return;
            observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // A dead observer cannot remove listeners, so only a live one is asked to.
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = null;
            // Allow another attempt after the view is attached again.
            failed = false;
        }

        // Picks up setting and theme changes that did not go through setBackground.
        @Override
        public boolean onPreDraw() {
            View view = owner.get();
            // Hidden views are skipped. Returning true never cancels the frame.
            if (view == null || !view.isShown()) return true;
            update();
            return true;
        }

        /**
         * With corners on, the originals are saved once and the new radius is written. Landscape
         * views have no radius field, so their original is 0, and media views store a float while
         * rows store an int. With corners off, the saved originals are written back once and then
         * cleared.
         */
        void prepare() throws ReflectiveOperationException {
            View view = owner.get();
            if (view == null) return;
            if (corners.getAsBoolean()) {
                float radius = radius(view);
                if (!saved) {
                    originalRadius = landscape ? 0f : media
                            ? mediaRadius.getFloat(view) : clipRadius.getInt(view);
                    if (!media && !landscape && roundable.get(view) != null) {
                        originalMax = maxRadius.getFloat(roundable.get(view));
                    }
                    originalOutline = view.getOutlineProvider();
                    originalClip = view.getClipToOutline();
                    saved = true;
                }
                if (media || landscape) {
                    // Landscape views get only the outline clip, and no radius field is touched.
                    if (media) mediaRadius.setFloat(view, radius);
                    view.setOutlineProvider(outline);
                    view.setClipToOutline(true);
                } else {
                    // The row field is an int, so the radius is rounded, for example 27.6 becomes
                    // 28.
                    clipRadius.setInt(view, Math.round(radius));
                    Object state = roundable.get(view);
                    if (state != null) maxRadius.setFloat(state, radius);
                }
                return;
            }
            // Corners are off, so nothing needs restoring unless an override was applied earlier.
            if (!saved) return;
            if (media || landscape) {
                if (media) mediaRadius.setFloat(view, originalRadius);
                // The original outline is restored only while this State's provider is still set.
                if (view.getOutlineProvider() == outline) {
                    view.setOutlineProvider(originalOutline);
                    view.setClipToOutline(originalClip);
                }
            } else {
                clipRadius.setInt(view, Math.round(originalRadius));
                Object state = roundable.get(view);
                if (state != null) maxRadius.setFloat(state, originalMax);
            }
            saved = false;
        }

        void restoreLandscapeTint() {
            if (tintedLandscape == null) return;
            tintedLandscape.setColorFilter(originalLandscapeFilter);
            tintedLandscape = null;
            originalLandscapeFilter = null;
        }

        void finish() throws ReflectiveOperationException {
            View view = owner.get();
            if (view == null) return;
            // Including lastCorners lets turning corners off trigger one more roundness pass,
            // using the restored values.
            if (!landscape && (corners.getAsBoolean() || lastCorners)) {
                if (media) view.invalidateOutline();
                else if (flymeBackground.get(view) != null) applyRoundness.invoke(view);
            }
            boolean currentFloating = floating(view);
            if (enabled(view)) {
                if (media || landscape) {
                    Drawable background = view.getBackground();
                    // Blur drawables are recognized by class-name suffix and left alone, because
                    // the blur hooks color them instead.
                    if (background != null && !background.getClass().getName()
                            .endsWith("BackgroundBlurDrawable") && !background.getClass().getName()
                            .endsWith("WallpaperBlurDrawable")) {
                        // enabled is true in this branch, so backgroundColor ignores the value
                        // passed in. It yields the fixed dark solid color for a floating view at
                        // night and the configured solid color otherwise.
                        int noBlur = backgroundColor(view, color(view, false), false);
                        if (landscape) {
                            // mutate keeps the filter off drawables that share state. The previous
                            // filter is saved so restoreLandscapeTint can put it back before the
                            // next setBackground.
                            tintedLandscape = background.mutate();
                            originalLandscapeFilter = tintedLandscape.getColorFilter();
                            // SRC_IN replaces the drawable's color while keeping its alpha shape.
                            tintedLandscape.setColorFilter(new PorterDuffColorFilter(
                                    noBlur, PorterDuff.Mode.SRC_IN));
                        } else {
                            background.mutate().setTint(noBlur);
                        }
                    }
                } else if (currentFloating || pushBackground.get(view) == null) {
                    Object background = flymeBackground.get(view);
                    if (background != null) {
                        Object drawable = nativeBackground.get(background);
                        if (drawable instanceof Drawable && !drawable.getClass().getName()
                                .endsWith("BackgroundBlurDrawable") && !drawable.getClass()
                                .getName().endsWith("WallpaperBlurDrawable")) {
                            tintNoBlur.invoke(background,
                                    backgroundColor(view, color(view, false), false));
                        }
                    }
                }
            }
            lastColor = color(view, true); // the cache always holds the blur color.
            lastEnabled = enabled(view);
            lastCorners = corners.getAsBoolean();
            lastFloating = currentFloating;
            lastNight = night(view);
            // -1 marks that no radius applies while corners are off.
            lastRadius = lastCorners ? radius(view) : -1f;
        }

        /**
         * Compares each input with the values cached by the last finish. The color is compared
         * only while the switch is on, and the radius only while corners are on. For example,
         * changing the percentage from 30 to 40 changes the radius, so setBackground is invoked
         * again. Its hook runs prepare and finish, which refreshes the cache, so the next pre-draw
         * sees no change.
         */
        void update() {
            View view = owner.get();
            if (view == null || running || failed || !view.isAttachedToWindow()) return;
            boolean currentCorners = corners.getAsBoolean();
            boolean currentEnabled = enabled(view);
            boolean currentFloating;
            try {
                // A reflective failure here stops further updates for this view.
                currentFloating = floating(view);
            } catch (ReflectiveOperationException exception) {
                failed = true;
                log.accept("Cannot resolve floating notification state", exception);
                return;
            }
            boolean changed = night(view) != lastNight || currentFloating != lastFloating
                    || currentCorners != lastCorners || currentEnabled != lastEnabled
                    || (currentEnabled && color(view, true) != lastColor)
                    || (currentCorners && radius(view) != lastRadius);
            if (!changed) return;
            running = true;
            try {
                // Re-run setBackground so the hooks around it apply the current settings.
                if (media) mediaBackground.invoke(view);
                else if (landscape) landscapeBackground.invoke(view);
                else rowBackground.invoke(view);
                // Layout is requested after the re-run so size-dependent state is recomputed.
                view.requestLayout();
            } catch (ReflectiveOperationException | RuntimeException exception) {
                failed = true;
                log.accept("Cannot update notification appearance", exception);
            } finally { running = false; }
        }

    }
}
