/*
 * Changes how the system window manager lays out chosen games when they run fullscreen in
 * landscape on a landscape display. Each game gets either a narrower viewport centred on the
 * display, or that viewport scaled out to the full width. Preference lines map package names to
 * mode numbers. They are parsed into an immutable map, and every hook callback reads that map
 * through one volatile field. install must run first because it saves the class loader and
 * installer, after which the hooks are registered once, either at install or later when a
 * preference change first yields a non-empty map. Each hook asks plan whether an activity
 * qualifies and then rewrites its configuration, surface transform, window crop, cutout mode,
 * insets or letterbox bounds, while weak maps remember what was altered so it can be undone once
 * the plan no longer applies.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class GameWidthHooks {
    private static final String WM = "com.android.server.wm.";
    /** Mode value that stretches the viewport to the full display width. */
    private static final int MODE_STRETCH = 4;

    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    /**
     * Always replaced as a whole by readModes with an immutable copy, so hook threads read a
     * consistent map without locking.
     */
    private volatile Map<String, Integer> modes = Collections.emptyMap();
    /**
     * Activity records whose surface matrix and position were set by applySurface. A record stays
     * here so that a later update can reset it to identity after its plan disappears. The weak
     * keys do not keep records alive.
     */
    private final Map<Object, Boolean> adaptedSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Windows that got a crop and a corner radius from applyWindowCrop. Presence here means the
     * next update must clear them again.
     */
    private final Map<Object, Boolean> roundedWindows = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Original layoutInDisplayCutoutMode of each layout params object before it was forced, used
     * to restore that value when the window stops qualifying.
     */
    private final Map<Object, Integer> cutoutModes = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Kept in a field so the same listener instance registered in install stays reachable.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes;
    /**
     * This and the reflective handles below stay null until installHooks resolves them, so plan
     * and the apply methods must only be reached from the hooks that installHooks registers.
     */
    private Field packageName;
    private Field displayContent;
    private Field appCompat;
    private Field animator;
    private Field density;
    private Field cutout;
    private Field windowActivity;
    private Field windowAttrs;
    private Field surfaceInsets;
    private Field configWindowConfiguration;
    private Field logicalWidth;
    private Field logicalHeight;
    private Method windowMode;
    private Method fixedInfo;
    private Method requestedOrientation;
    private Method displayInfo;
    private Method resolved;
    private Method setBounds;
    private Method setAppBounds;
    private Method setMaxBounds;
    private Method compute;
    private Method sizePolicy;
    private Method clearSize;
    private Method aspectPolicy;
    private Method letterboxBounds;
    private Method surface;
    private Method relativePosition;
    private Method mainWindow;
    private Method hasLeash;
    private Method frame;
    private Method matrix;
    private Method position;
    private Method cropSurface;
    private Method cornerRadius;
    private Class<?> activityClass;
    /**
     * Arguments saved from install so that a later preference change can register the hooks on
     * demand.
     */
    private ClassLoader savedLoader;
    private SignalHooks.Installer savedInstaller;
    private Consumer<Method> savedDeoptimize;
    /**
     * Set before any lookup, so a lookup that fails partway is not attempted again.
     */
    private boolean hooksInstalled;
    /**
     * Guards report so that only the first failure is logged.
     */
    private boolean reported;

    GameWidthHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
        changes = (prefs, key) -> {
            // A null key is handled like the modes key, so a notification without a key also
            // rereads the modes.
            if (key == null || "landscape_game_modes".equals(key)) {
                readModes();
                // Hooks are never removed. Once the modes map is empty again, each hook returns
                // right after the original call.
                if (!modes.isEmpty() && !hooksInstalled) {
                    try {
                        installHooks();
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        report(e);
                    }
                }
            }
        };
        // Parsed here so that install can decide at once whether hooks are needed.
        readModes();
    }

    private void readModes() {
        var result = new HashMap<String, Integer>();
        // Each line has the form package=mode, for example "a.b=2". An empty preference splits
        // into a single empty entry, which is skipped and leaves an empty map.
        for (var entry : preferences.getString("landscape_game_modes", "").split("\n")) {
            int split = entry.indexOf('=');
            // A value of -1 means the line has no '=', and 0 means the package name is empty. Both
            // are skipped.
            if (split <= 0) continue;
            try {
                int value = Integer.parseInt(entry.substring(split + 1));
                // Values outside the range of GameWidthGeometry.NAMES are dropped. When a package
                // appears twice, the later line wins.
                if (value >= 0 && value < GameWidthGeometry.NAMES.length) result.put(entry.substring(0, split), value);
            } catch (NumberFormatException ignored) {
            }
        }
        modes = Map.copyOf(result);
    }

    /**
     * Unlike the listener path, a lookup failure here propagates to the caller instead of being
     * reported.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize) throws ReflectiveOperationException {
        savedLoader = loader;
        savedInstaller = installer;
        savedDeoptimize = deoptimize;
        preferences.registerOnSharedPreferenceChangeListener(changes);
        if (!modes.isEmpty()) installHooks();
    }

    /**
     * Synchronized so that install and the listener thread cannot both register the hooks. A null
     * savedLoader means install has not yet run.
     */
    private synchronized void installHooks() throws ReflectiveOperationException {
        if (hooksInstalled || savedLoader == null) return;
        hooksInstalled = true;
        var loader = savedLoader;
        var installer = savedInstaller;
        var deoptimize = savedDeoptimize;
        configWindowConfiguration = Configuration.class.getField("windowConfiguration");
        var record = activityClass = loader.loadClass("com.android.server.wm.ActivityRecord");
        var windowContainer = loader.loadClass("com.android.server.wm.WindowContainer");
        var above = loader.loadClass("com.android.server.wm.ConfigurationContainer");
        var info = loader.loadClass("android.view.DisplayInfo");
        var cfg = loader.loadClass("android.app.WindowConfiguration");
        var compatController = loader.loadClass("com.android.server.wm.AppCompatController");
        var size = loader.loadClass("com.android.server.wm.AppCompatSizeCompatModePolicy");
        var aspectRatioPolicy = loader.loadClass("com.android.server.wm.AppCompatAspectRatioPolicy");
        var sc = loader.loadClass("android.view.SurfaceControl");
        var tx = loader.loadClass("android.view.SurfaceControl$Transaction");
        packageName = field(record, "packageName");
        displayContent = field(windowContainer, "mDisplayContent");
        appCompat = field(record, "mAppCompatController");
        animator = field(windowContainer, "mSurfaceAnimator");
        logicalWidth = info.getField("logicalWidth");
        logicalHeight = info.getField("logicalHeight");
        density = info.getField("logicalDensityDpi");
        cutout = info.getField("displayCutout");
        windowMode = above.getMethod("getWindowingMode");
        fixedInfo = record.getMethod("getFixedRotationTransformDisplayInfo");
        requestedOrientation = accessible(record.getMethod("getRequestedConfigurationOrientation"));
        displayInfo = loader.loadClass("com.android.server.wm.DisplayContent").getMethod("getDisplayInfo");
        resolved = above.getMethod("getResolvedOverrideConfiguration");
        setBounds = cfg.getMethod("setBounds", Rect.class);
        setAppBounds = cfg.getMethod("setAppBounds", Rect.class);
        setMaxBounds = cfg.getMethod("setMaxBounds", Rect.class);
        compute = record.getMethod("computeConfigByResolveHint", Configuration.class, Configuration.class);
        sizePolicy = accessible(compatController.getDeclaredMethod("getSizeCompatModePolicy"));
        clearSize = accessible(size.getDeclaredMethod("clearSizeCompatModeAttributes"));
        aspectPolicy = accessible(compatController.getDeclaredMethod("getAspectRatioPolicy"));
        letterboxBounds = accessible(aspectRatioPolicy.getDeclaredMethod("setLetterboxBoundsForAspectRatio", Rect.class));
        surface = windowContainer.getMethod("getSurfaceControl");
        relativePosition = windowContainer.getMethod("getRelativePosition", Point.class);
        hasLeash = accessible(loader.loadClass("com.android.server.wm.SurfaceAnimator").getDeclaredMethod("hasLeash"));
        matrix = tx.getMethod("setMatrix", sc, float.class, float.class, float.class, float.class);
        position = tx.getMethod("setPosition", sc, float.class, float.class);
        cropSurface = tx.getMethod("setWindowCrop", sc, Rect.class);
        cornerRadius = tx.getMethod("setCornerRadius", sc, float.class);
        // setAccessible lets these public methods be invoked even when their declaring class is
        // not public.
        for (var method : new Method[]{windowMode, fixedInfo, displayInfo, resolved, compute, surface, relativePosition})
            method.setAccessible(true);
        var resolveMethod = record.getDeclaredMethod("resolveOverrideConfiguration", Configuration.class);
        // The original resolution runs first, and for a qualifying activity the resolved override
        // configuration is then rewritten to the viewport.
        installer.hook(activityClass.getName(), resolveMethod.getName(), chain -> {
            var result = chain.proceed();
            if (modes.isEmpty()) return result;
            var activity = chain.getThisObject();
            try {
                var plan = plan(activity);
                if (plan != null) applyConfiguration(activity, (Configuration) chain.getArg(0), plan);
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return result;
        }, Configuration.class);
        var insets = record.getDeclaredMethod("shouldCreateAppCompatDisplayInsets");
        // A qualifying activity gets false so that no app-compat display insets are created. Every
        // other activity gets the original answer.
        installer.hook(activityClass.getName(), insets.getName(), chain -> {
            if (modes.isEmpty()) return chain.proceed();
            try {
                if (plan(chain.getThisObject()) != null) return false;
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return chain.proceed();
        });
        var wt = loader.loadClass("com.android.server.wm.WindowToken");
        var update = wt.getDeclaredMethod("updateSurfacePosition", tx);
        installer.hook(wt.getName(), update.getName(), chain -> {
            var result = chain.proceed();
            // The hook still runs while adaptedSurfaces is non-empty, even with no modes, so that
            // earlier scaling can be reset.
            if (modes.isEmpty() && adaptedSurfaces.isEmpty()) return result;
            var windowToken = chain.getThisObject();
            // WindowToken covers more than activities, and only ActivityRecord instances are
            // adapted.
            if (!activityClass.isInstance(windowToken)) return result;
            try {
                applySurface(windowToken, chain.getArg(0));
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return result;
        }, tx);
        var letterboxUtils = loader.loadClass("com.android.server.wm.AppCompatLetterboxUtils");
        var ws = loader.loadClass("com.android.server.wm.WindowState");
        windowActivity = field(ws, "mActivityRecord");
        windowAttrs = field(ws, "mAttrs");
        surfaceInsets = loader.loadClass("android.view.WindowManager$LayoutParams").getField("surfaceInsets");
        mainWindow = accessible(record.getMethod("findMainWindow", boolean.class));
        frame = accessible(ws.getMethod("getFrame"));
        var updateWin = ws.getDeclaredMethod("updateSurfacePosition", tx);
        installer.hook(ws.getName(), updateWin.getName(), chain -> {
            var result = chain.proceed();
            // The hook keeps running while roundedWindows holds entries, so that their crop and
            // corner radius get cleared.
            if (modes.isEmpty() && roundedWindows.isEmpty()) return result;
            try {
                applyWindowCrop(chain.getThisObject(), chain.getArg(0));
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return result;
        }, tx);
        var inject = loader.loadClass("com.android.server.wm.FlymeWindowManagerInjectImpl");
        var wlp = loader.loadClass("android.view.WindowManager$LayoutParams");
        var cutoutMode = wlp.getField("layoutInDisplayCutoutMode");
        var displayFrames = loader.loadClass("com.android.server.wm.DisplayFrames");
        var layout = inject.getDeclaredMethod("handleWinLayoutingAttrs", ws, wlp, displayFrames);
        installer.hook(inject.getName(), layout.getName(), chain -> {
            var result = chain.proceed();
            if (modes.isEmpty() && cutoutModes.isEmpty()) return result;
            try {
                var activity = windowActivity.get(chain.getArg(0));
                var params = chain.getArg(1);
                if (activity != null && plan(activity) != null) {
                    // putIfAbsent keeps the first saved value, so repeated layouts never replace
                    // the original with the forced value 3.
                    cutoutModes.putIfAbsent(params, cutoutMode.getInt(params));
                    // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    cutoutMode.setInt(params, 3);
                } else {
                    var previous = cutoutModes.remove(params);
                    if (previous != null) cutoutMode.setInt(params, previous);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return result;
        }, ws, wlp, displayFrames);
        var resultHolder = loader.loadClass("flyme.hook.Inject$ResultOne");
        var resultValue = resultHolder.getField("arg1");
        var insetsState = loader.loadClass("android.view.InsetsState");
        var insetSource = loader.loadClass("android.view.InsetsSource");
        var copyState = insetsState.getConstructor(insetsState);
        var sourceCount = insetsState.getMethod("sourceSize");
        var sourceAt = insetsState.getMethod("sourceAt", int.class);
        var sourceType = insetSource.getMethod("getType");
        var removeSource = insetsState.getMethod("removeSourceAt", int.class);
        var insetState = inject.getDeclaredMethod("handleWindowInsetsState", resultHolder,
                loader.loadClass("com.android.server.wm.DisplayContent"), wt);
        installer.hook(inject.getName(), insetState.getName(), chain -> {
            var out = chain.proceed();
            if (modes.isEmpty()) return out;
            var window = chain.getArg(2);
            try {
                // Argument 0 is the result holder, and its arg1 field carries the insets state.
                // Nothing changes when that state is null.
                if (activityClass.isInstance(window) && plan(window) != null && resultValue.get(chain.getArg(0)) != null) {
                    // Hand the game a copy of the insets state without display cutout sources
                    var state = copyState.newInstance(resultValue.get(chain.getArg(0)));
                    // Sources are walked from the last index down, so removing index i never
                    // shifts an index still to be visited.
                    for (int i = ((Number) sourceCount.invoke(state)).intValue() - 1; i >= 0; i--)
                        if (((Number) sourceType.invoke(sourceAt.invoke(state, i))).intValue() == WindowInsets.Type.displayCutout())
                            removeSource.invoke(state, i);
                    resultValue.set(chain.getArg(0), state);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return out;
        }, resultHolder, loader.loadClass("com.android.server.wm.DisplayContent"), wt);
        var letterbox = letterboxUtils.getDeclaredMethod("calculateLetterboxInnerBounds", record, ws, Rect.class);
        // Only the stretch mode changes the letterbox inner bounds, widening them to the full
        // display rectangle.
        installer.hook(letterboxUtils.getName(), letterbox.getName(), chain -> {
            var out = chain.proceed();
            if (modes.isEmpty()) return out;
            try {
                var plan = plan(chain.getArg(0));
                if (plan != null && plan.mode() == MODE_STRETCH) ((Rect) chain.getArg(2)).set(plan.full());
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(e);
            }
            return out;
        }, record, ws, Rect.class);
        deoptimize.accept(resolveMethod);
        deoptimize.accept(insets);
        deoptimize.accept(update);
        deoptimize.accept(letterbox);
        deoptimize.accept(updateWin);
        deoptimize.accept(layout);
        deoptimize.accept(insetState);
        log.accept("Flyme landscape game viewport and stretch hooks registered", null);
        // The small-window hooks get a supplier rather than the current map, so they also see
        // later preference changes.
        new GameWidthSmallWindowHooks(() -> modes, log).install(loader, installer, deoptimize);
    }

    /**
     * Returns null unless the package has a mode, the windowing mode is fullscreen, the requested
     * orientation is not portrait and the activity is on a landscape display. Fixed-rotation
     * display info is preferred when present. Example: with a 2400x1080 fixed display at 480 dpi,
     * if GameWidthGeometry.width returns 2000, then left is 200, the viewport is (200,0,2200,1080)
     * and the density scale is 3.0.
     */
    private Plan plan(Object record) throws ReflectiveOperationException {
        var mode = modes.get(packageName.get(record));
        // 1 is WINDOWING_MODE_FULLSCREEN
        if (mode == null || ((Number) windowMode.invoke(record)).intValue() != 1 || ((Number) requestedOrientation.invoke(record)).intValue() == Configuration.ORIENTATION_PORTRAIT) return null;
        var display = displayContent.get(record);
        if (display == null) return null;
        var real = displayInfo.invoke(display);
        // The real display must itself be landscape before the fixed-rotation info is consulted.
        if (logicalWidth.getInt(real) <= logicalHeight.getInt(real)) return null;
        var fixed = fixedInfo.invoke(record);
        if (fixed == null) fixed = real;
        int fullWidth = logicalWidth.getInt(fixed);
        int fullHeight = logicalHeight.getInt(fixed);
        if (fullWidth <= fullHeight || fullHeight <= 0) return null;
        var current = (DisplayCutout) cutout.get(fixed);
        // The wider of the two side safe insets is used, and it is 0 when there is no cutout.
        int inset = current == null ? 0 : Math.max(current.getSafeInsetLeft(), current.getSafeInsetRight());
        // The validated mode is what goes into Plan, so every later MODE_STRETCH check sees the
        // adjusted value.
        mode = GameWidthGeometry.validMode(mode, fullWidth, fullHeight);
        int width = GameWidthGeometry.width(mode, fullWidth, fullHeight, inset);
        // Integer division puts an odd remainder on the right. For a width of 2001 on a 2400
        // display, left is 199 and the right margin is 200.
        int left = (fullWidth - width) / 2;
        return new Plan(mode, new Rect(0, 0, fullWidth, fullHeight),
                new Rect(left, 0, left + width, fullHeight),
                Math.max(1f, density.getInt(fixed) / 160f));
    }

    /**
     * Size-compat attributes are cleared first. The bounds are then set on the resolved override
     * configuration and the remaining values are derived against the parent. App and max bounds
     * are set again after compute, so they hold the viewport on return whatever compute did with
     * them.
     */
    private void applyConfiguration(Object record, Configuration parent, Plan plan) throws ReflectiveOperationException {
        var controller = appCompat.get(record);
        clearSize.invoke(sizePolicy.invoke(controller));
        var result = (Configuration) resolved.invoke(record);
        var window = configWindowConfiguration.get(result);
        setBounds.invoke(window, plan.viewport());
        setAppBounds.invoke(window, plan.viewport());
        setMaxBounds.invoke(window, plan.viewport());
        compute.invoke(record, result, parent);
        setAppBounds.invoke(window, plan.viewport());
        setMaxBounds.invoke(window, plan.viewport());
        result.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Skipped when densityDpi is not positive, which would otherwise divide by zero. Example:
        // a 2000x1080 viewport at 480 dpi gives 667x360 dp, and smallestScreenWidthDp is 360.
        if (result.densityDpi > 0) {
            result.screenWidthDp = Math.round(plan.viewport().width() * 160f / result.densityDpi);
            result.screenHeightDp = Math.round(plan.viewport().height() * 160f / result.densityDpi);
            result.smallestScreenWidthDp = Math.min(result.screenWidthDp, result.screenHeightDp);
        }
        // The aspect-ratio policy's letterbox bounds are set to the same viewport.
        letterboxBounds.invoke(aspectPolicy.invoke(controller), plan.viewport());
    }

    /**
     * Stretch mode scales the surface horizontally by full width over viewport width and shifts it
     * left by viewport.left. Example: 2400/2000 gives 1.2, and if relative.x is 200 the position
     * becomes 0, so 2000 scaled px cover all 2400. A plan that is not stretch, or a remembered
     * record with no plan left, gets identity scale and the unshifted position.
     */
    private void applySurface(Object record, Object transaction) throws ReflectiveOperationException {
        var plan = plan(record);
        boolean stretch = plan != null && plan.mode() == MODE_STRETCH;
        // Untouched records that do not qualify are left alone entirely.
        if (plan == null && !adaptedSurfaces.containsKey(record)) return;
        var leash = surface.invoke(record);
        // Nothing is written while an animation leash exists, and the map entry stays so the reset
        // happens on a later update.
        if (leash == null || Boolean.TRUE.equals(hasLeash.invoke(animator.get(record)))) return;
        var relative = new Point();
        relativePosition.invoke(record, relative);
        float scale = stretch ? (float) plan.full().width() / plan.viewport().width() : 1f;
        // The matrix values are dsdx, dtdx, dtdy and dsdy, so only the x axis is scaled.
        matrix.invoke(transaction, leash, scale, 0f, 0f, 1f);
        position.invoke(transaction, leash, (float) (relative.x - (stretch ? plan.viewport().left : 0)), (float) relative.y);
        if (plan != null) adaptedSurfaces.put(record, true);
        else adaptedSurfaces.remove(record);
    }

    /**
     * Rounding applies only to the main window of a qualifying activity whose viewport is narrower
     * than the display and not stretched. The crop is the frame size offset by the surface insets,
     * and the radius is 8 times the density scale, for example 24 px at a scale of 3. A window
     * that no longer qualifies gets a null crop and radius 0 and is forgotten.
     */
    private void applyWindowCrop(Object window, Object transaction) throws ReflectiveOperationException {
        var activity = windowActivity.get(window);
        var plan = activity == null ? null : plan(activity);
        boolean round = plan != null
                && plan.mode() != MODE_STRETCH
                && plan.viewport().width() < plan.full().width()
                && mainWindow.invoke(activity, false) == window;
        if (!round && !roundedWindows.containsKey(window)) return;
        var leash = surface.invoke(window);
        if (leash == null || Boolean.TRUE.equals(hasLeash.invoke(animator.get(window)))) return;
        Rect crop = null;
        if (round) {
            var frameRect = (Rect) frame.invoke(window);
            var insets = (Rect) surfaceInsets.get(windowAttrs.get(window));
            crop = new Rect(insets.left, insets.top, insets.left + frameRect.width(), insets.top + frameRect.height());
        }
        cropSurface.invoke(transaction, leash, crop);
        cornerRadius.invoke(transaction, leash, round ? plan.density() * 8f : 0f);
        if (round) roundedWindows.put(window, true);
        else roundedWindows.remove(window);
    }

    /**
     * Later failures from any hook are dropped after the first has been logged.
     */
    private void report(Throwable error) {
        if (!reported) {
            reported = true;
            log.accept("Cannot adapt landscape game viewport", error);
        }
    }

    private static Method accessible(Method method) {
        method.setAccessible(true);
        return method;
    }

    /**
     * Looks up a declared field, so private fields are found, and makes it accessible.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * mode is the validated mode, full is the whole display rectangle, viewport is the centred
     * rectangle the game uses, and density is the scale of at least 1 used for the corner radius.
     */
    private record Plan(int mode, Rect full, Rect viewport, float density) {}
}
