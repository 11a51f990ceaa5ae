/*
 * Lets the user weaken the host camera's colour filters with a percentage slider, and carries that
 * percentage into the live preview, the filter thumbnails, captured frames and re-edit metadata.
 * install hooks host classes by name. Preview fragment shaders are swapped or patched so they mix
 * the filtered colour with the source colour by the mzFilterStrength uniform, whose value comes
 * from effectiveStrength(). Thumbnail bytes are blended on the CPU, and capture paths use a
 * strength recorded per parameter object and handed on through ThreadLocals. A BarController per
 * parent view of the filter menu draws the slider and the remember switch, follows the menu's
 * show, hide, countdown and destroy hooks, and feeds user changes back through
 * setStrengthFromUser.
 */
package dev.ralrolio.flymemod;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Every hook lambda captures this instance, so a slider change reaches all hooked paths through
 * these fields. Strength is an integer percentage. effectiveStrength() reports 100 whenever the
 * feature is off, which leaves every blend at the full filter result.
 */
final class CameraFilterStrengthHooks {
    /**
     * Local preferences file opened from the host app's context, separate from the module settings
     * passed to the constructor. It holds only the remember flag and the last strength.
     */
    private static final String PREFS_FILE = "flymemod_filter_strength";
    private static final String PREF_REMEMBER = "remember";
    private static final String PREF_STRENGTH = "strength";
    /**
     * Together with NULL_NAME, a filter name that does not count as selecting a real filter.
     * Switching to either one leaves the strength alone even with remember off.
     */
    private static final String NONE = "Mznone";
    private static final String NULL_NAME = "null";
    /**
     * Exact uniform name declared in every replacement or patched shader. The preview upload and
     * the capture upload both look it up by this string, and patchAssetFilterShader uses it to
     * spot a source it has already patched.
     */
    private static final String UNIFORM_STRENGTH = "mzFilterStrength";
    private static final int DEFAULT_ACCENT_YELLOW = 0xFFFCC927;
    /**
     * Minimum gap between non-forced thumbnail refreshes while dragging. For example, a drag event
     * 10 ms after the last refresh schedules one 22 ms later.
     */
    private static final long THUMBNAIL_REFRESH_MIN_INTERVAL_MS = 32L;
    private static final int TRACK_BG_COLOR = 0x661C1C1E;
    private static final int TRACK_STROKE_COLOR = 0x33FFFFFF;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Strength recorded per host parameter object at the moment its filter effect is set. Weak
     * keys let entries go once nothing else holds the object, and the synchronized wrapper covers
     * access from hook callbacks on more than one thread.
     */
    private final Map<Object, Integer> capturedStrengths = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One controller per parent ViewGroup of a filter menu control, created on the first show.
     * Weak keys drop a controller together with its view hierarchy. There is no lock; iteration
     * happens in UI callbacks or in runnables posted to the main looper.
     */
    private final Map<ViewGroup, BarController> controllers = new WeakHashMap<>();
    /**
     * Strength for the capture frame being drawn on this thread. It is set around drawFrame, read
     * by the draw hook, and removed in finally so a later frame never sees a stale value.
     */
    private final ThreadLocal<Integer> effectRenderStrength = new ThreadLocal<>();
    /**
     * Same pattern as effectRenderStrength, scoped to one fillBaseXmpMeta call and read by the
     * setUri hook.
     */
    private final ThreadLocal<Integer> xmpStrength = new ThreadLocal<>();
    private final BiConsumer<String, Throwable> log;
    private final SharedPreferences settings;

    /**
     * Volatile because the preference listener, hook callbacks and the UI thread read and write
     * these fields without a lock.
     */
    private volatile boolean enabled;
    /**
     * Set only after the local preferences were read successfully, so a failed load is tried again
     * with the next Context seen.
     */
    private volatile boolean localLoaded;
    private volatile boolean remember = true;
    /**
     * Stays at 50 until the local preferences are loaded, and also after any load with remember
     * off.
     */
    private volatile int strength = 50;
    private volatile SharedPreferences localPrefs;
    /**
     * Throttle bookkeeping for scheduleThumbnailRefresh. It is not volatile; the slider callbacks
     * and the delayed runnable that use it run on the main thread.
     */
    private long lastThumbnailRefreshMs;
    private boolean thumbnailRefreshPending;

    CameraFilterStrengthHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
    }

    /**
     * Reads the enabled flag before placing any hook, so the first hooked calls already see it.
     * Each hook group catches and logs its own failures, so a missing class in one area leaves the
     * other groups working. Each group also passes a list of host methods to the deoptimizer.
     */
    void install(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer) {
        readSettings();
        try {
            // Registration failure is only logged. The feature then keeps the enabled value read
            // just above for the rest of the process.
            settings.registerOnSharedPreferenceChangeListener(listener);
        } catch (RuntimeException e) {
            log.accept("Cannot observe camera filter strength settings", e);
        }

        installLifecycleHooks(classLoader, installer);
        installPreviewRenderHooks(classLoader, installer, deoptimizer);
        installThumbnailHooks(classLoader, installer, deoptimizer);
        installCaptureAndXmpHooks(classLoader, installer, deoptimizer);
        installFilterSelectionHooks(classLoader, installer, deoptimizer);
        installFilterUiHooks(classLoader, installer);
        log.accept("Camera filter strength hooks registered (enabled=" + enabled + ")", null);
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; an inline
     * lambda could be collected and stop firing. A null key, sent when the preferences are
     * cleared, also triggers a re-read.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
        if (key == null || "camera_filter_strength_enabled".equals(key)) {
            refreshSettings();
        }
    };

    /**
     * If reading fails, enabled keeps its previous value instead of falling back to false.
     */
    private void readSettings() {
        try {
            enabled = settings.getBoolean("camera_filter_strength_enabled", false);
        } catch (RuntimeException e) {
            log.accept("Cannot read camera filter strength setting", e);
        }
    }

    /**
     * Does nothing unless the flag actually flipped. Controller updates and the thumbnail refresh
     * are posted to the main looper because they touch views.
     */
    private void refreshSettings() {
        boolean before = enabled;
        readSettings();
        if (before == enabled) return;
        log.accept("Camera filter strength toggled: enabled=" + enabled, null);
        main.post(() -> {
            for (BarController controller : controllers.values()) controller.onFeatureEnabledChanged(enabled);
            refreshThumbnailsNow();
        });
    }

    /**
     * Double-checked locking: after the first success the volatile flag makes this lock-free. A
     * null context is ignored and the load is tried later. With remember off the saved strength is
     * ignored and the session starts at 50.
     */
    private void ensureLocalLoaded(Context context) {
        if (localLoaded || context == null) return;
        synchronized (this) {
            if (localLoaded) return;
            try {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                localPrefs = prefs;
                remember = prefs.getBoolean(PREF_REMEMBER, true);
                strength = remember
                        ? ModuleSettings.cameraFilterStrength(prefs.getInt(PREF_STRENGTH, 50))
                        : 50;
                localLoaded = true;
                log.accept("Camera filter strength state loaded: remember=" + remember + ", strength=" + strength + "%", null);
            } catch (RuntimeException e) {
                log.accept("Cannot load local camera filter strength", e);
            }
        }
    }

    /**
     * Does nothing until ensureLocalLoaded has opened the file. With remember off only the flag is
     * written, so the last remembered strength stays in the file but is ignored on the next load.
     * apply() writes in the background.
     */
    private void persistState() {
        SharedPreferences prefs = localPrefs;
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_REMEMBER, remember);
        if (remember) editor.putInt(PREF_STRENGTH, strength);
        editor.apply();
    }

    /**
     * When the feature is off this reports 100, the unmodified filter, so host output returns to
     * normal without removing any hook.
     */
    private int effectiveStrength() {
        return enabled ? strength : 100;
    }

    /**
     * Value for shader uniforms; for example, a strength of 35 gives 0.35.
     */
    private float effectiveStrengthFloat() {
        return effectiveStrength() / 100f;
    }

    /**
     * Called from the slider with finished false during a drag and true on release or cancel.
     * Preferences are written only on finish, so a drag does not write once per move event. If the
     * value is unchanged on finish, a forced thumbnail refresh still runs, so a refresh held back
     * by the throttle during the drag is not lost.
     */
    private void setStrengthFromUser(int value, boolean finished) {
        // Normalised through ModuleSettings so the stored, drawn and uploaded values agree.
        int next = ModuleSettings.cameraFilterStrength(value);
        boolean changed = strength != next;
        strength = next;
        if (finished && remember) persistState();
        if (changed) {
            syncAllControllers();
            scheduleThumbnailRefresh(finished);
        } else if (finished) {
            scheduleThumbnailRefresh(true);
        }
    }

    /**
     * Persists right away in both directions. Turning remember on writes the current strength as
     * well as the flag.
     */
    private void setRememberFromUser(boolean value) {
        if (remember == value) return;
        remember = value;
        persistState();
        syncAllControllers();
    }

    /**
     * Sets the field at once, so the next frame rendered after a filter switch uses 50. View
     * updates are posted to the main looper. Nothing is persisted; the only caller runs this with
     * remember off.
     */
    private void resetStrengthToDefault() {
        if (strength == 50) return;
        strength = 50;
        main.post(() -> {
            syncAllControllers();
            refreshThumbnailsNow();
        });
    }

    private void syncAllControllers() {
        for (BarController controller : controllers.values()) controller.syncState(strength, remember);
    }

    /**
     * While dragging, at most one delayed refresh is pending, and it fires when the 32 ms window
     * ends. A forced call refreshes at once and restarts the window. Example: a non-forced call 10
     * ms after the last refresh posts a runnable with a 22 ms delay, and further calls before it
     * fires return early.
     */
    private void scheduleThumbnailRefresh(boolean force) {
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastThumbnailRefreshMs;
        if (!force && elapsed < THUMBNAIL_REFRESH_MIN_INTERVAL_MS) {
            if (thumbnailRefreshPending) return;
            thumbnailRefreshPending = true;
            main.postDelayed(() -> {
                thumbnailRefreshPending = false;
                lastThumbnailRefreshMs = SystemClock.uptimeMillis();
                refreshThumbnailsNow();
            }, THUMBNAIL_REFRESH_MIN_INTERVAL_MS - elapsed);
            return;
        }
        thumbnailRefreshPending = false;
        lastThumbnailRefreshMs = now;
        refreshThumbnailsNow();
    }

    /**
     * Each controller re-runs the data update of whichever filter UI it is showing.
     */
    private void refreshThumbnailsNow() {
        for (BarController controller : controllers.values()) controller.refreshVisibleFilterThumbnails();
    }

    /**
     * Loads local state right after the application object's onCreate returns. The target is
     * checked as a Context because getThisObject is untyped.
     */
    private void installLifecycleHooks(ClassLoader classLoader, SignalHooks.Installer installer) {
        try {
            installer.hook("com.meizu.media.camera.app.CameraApp", "onCreate", chain -> {
                Object result = chain.proceed();
                Object target = chain.getThisObject();
                if (target instanceof Context) ensureLocalLoaded((Context) target);
                return result;
            });
        } catch (RuntimeException | LinkageError e) {
            log.accept("Cannot hook CameraApp.onCreate for filter strength", e);
        }
    }

    /**
     * With remember off, picking a different real filter resets the strength to 50. The current
     * filter name is read from field b before and after each hooked F or J call to detect that
     * change.
     */
    private void installFilterSelectionHooks(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer) {
        try {
            Class<?> manager = classLoader.loadClass("com.meizu.media.camera.filter.h");
            // getField finds public fields only, so these two need no setAccessible.
            Field contextField = manager.getField("a");
            Field currentFilterField = manager.getField("b");
            String[] selectionMethods = {"F", "J"};
            for (String methodName : selectionMethods) {
                // Looked up only so that a missing overload throws here and the rest of the group
                // is skipped, including any hooks not yet placed.
                manager.getDeclaredMethod(methodName, int.class);
                installer.hook(manager.getName(), methodName, chain -> {
                    Object filterManager = chain.getThisObject();
                    try {
                        Object context = contextField.get(filterManager);
                        // A selection can come before the application hook has run, so the state
                        // is loaded from the manager's own context as well.
                        if (context instanceof Context) ensureLocalLoaded((Context) context);
                    } catch (ReflectiveOperationException ignored) {}
                    String before = null;
                    try { before = (String) currentFilterField.get(filterManager); } catch (ReflectiveOperationException ignored) {}
                    Object result = chain.proceed();
                    // With the feature off no reset happens, but the host method has already run
                    // normally.
                    if (!enabled) return result;
                    try {
                        String after = (String) currentFilterField.get(filterManager);
                        // Needs a non-null name that differs from the previous one and is neither
                        // sentinel, with remember off. Re-selecting the same filter never resets.
                        if (after != null && !after.equals(before) && !NONE.equals(after) && !NULL_NAME.equals(after) && !remember) {
                            resetStrengthToDefault();
                        }
                    } catch (ReflectiveOperationException ignored) {}
                    return result;
                }, int.class);
            }
            for (String methodName : new String[]{"q", "r"}) {
                deoptimizeSafely(deoptimizer, manager, methodName, int.class);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            log.accept("Cannot install camera filter selection hooks", e);
        }
    }

    /**
     * Both UI classes feed the same controller when their controls share a parent. The lutUi flag
     * picks which slot of the controller a UI uses.
     */
    private void installFilterUiHooks(ClassLoader classLoader, SignalHooks.Installer installer) {
        hookFilterUiClass(classLoader, installer, "com.meizu.media.camera.ui.MzFilterUI", false);
        hookFilterUiClass(classLoader, installer, "com.meizu.media.camera.ui.MzLutFilterUI", true);
    }

    /**
     * Each failure is logged per class, so one UI class that cannot be found does not stop the
     * other from getting its hooks.
     */
    private void hookFilterUiClass(ClassLoader classLoader, SignalHooks.Installer installer, String className, boolean lutUi) {
        try {
            Class<?> uiClass = classLoader.loadClass(className);
            Field filterControlField = uiClass.getDeclaredField("mFilterControl");
            filterControlField.setAccessible(true);
            Method dataUpdateMethod = uiClass.getDeclaredMethod("onFilterDataUpdate");
            // Show always asks for animation; its boolean argument is passed as superVisible,
            // which setShowing uses to skip the entrance animation.
            installer.hook(className, "showFilterMenu", chain -> {
                Object result = chain.proceed();
                updateBarVisibility(chain.getThisObject(), filterControlField, dataUpdateMethod,
                        lutUi, true, true, (Boolean) chain.getArgs().get(0));
                return result;
            }, boolean.class);
            // For hide, the first argument gives animated and the third gives superVisible; the
            // second argument is not used.
            installer.hook(className, "hideFilterMenu", chain -> {
                Object result = chain.proceed();
                updateBarVisibility(chain.getThisObject(), filterControlField, dataUpdateMethod,
                        lutUi, false, (Boolean) chain.getArgs().get(0), (Boolean) chain.getArgs().get(2));
                return result;
            }, boolean.class, boolean.class, boolean.class);
            // The countdown state is recorded after the host method runs. A menu that never showed
            // has no controller, so nothing happens.
            installer.hook(className, "handleCountDownStatus", chain -> {
                Object result = chain.proceed();
                boolean inCountDown = (Boolean) chain.getArgs().get(0);
                try {
                    View control = (View) filterControlField.get(chain.getThisObject());
                    BarController controller = findController(control);
                    if (controller != null) controller.setCountDown(inCountDown);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log.accept("Cannot sync filter strength bar countdown", e);
                }
                return result;
            }, boolean.class);
            // The control is read and the UI detached before the host method runs, so the
            // control's parent is still available to findController.
            installer.hook(className, "onDestroy", chain -> {
                Object ui = chain.getThisObject();
                try {
                    View control = (View) filterControlField.get(ui);
                    BarController controller = findController(control);
                    if (controller != null) controller.detachUi(ui, lutUi);
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
                return chain.proceed();
            });
        } catch (ReflectiveOperationException | LinkageError e) {
            log.accept("Cannot install camera filter UI hooks for " + className, e);
        }
    }

    /**
     * Never creates a controller. Used for hide, countdown and destroy, so hiding a menu that was
     * never shown adds nothing.
     */
    private BarController findController(View control) {
        if (control == null) return null;
        ViewParent parent = control.getParent();
        return parent instanceof ViewGroup ? controllers.get((ViewGroup) parent) : null;
    }

    /**
     * Keyed by the control's parent, so the classic and LUT controls in one container share one
     * bar. State is loaded from the parent's context first, so a new bar starts at the saved
     * value.
     */
    private BarController obtainController(View control) {
        if (control == null) return null;
        ViewParent parent = control.getParent();
        if (!(parent instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) parent;
        ensureLocalLoaded(group.getContext());
        BarController controller = controllers.get(group);
        if (controller == null) {
            controller = new BarController(group);
            controllers.put(group, controller);
        }
        return controller;
    }

    /**
     * Binds the UI again on every call, so a recreated control or UI instance replaces the stored
     * one before the visibility changes.
     */
    private void updateBarVisibility(Object ui, Field filterControlField, Method dataUpdateMethod,
                                     boolean lutUi, boolean show, boolean animated, boolean superVisible) {
        try {
            View control = (View) filterControlField.get(ui);
            BarController controller = show ? obtainController(control) : findController(control);
            if (controller == null) return;
            controller.bindUi(ui, control, dataUpdateMethod, lutUi);
            controller.setShowing(lutUi, show, animated, superVisible);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.accept("Cannot update filter strength bar visibility", e);
        }
    }

    /**
     * All classes and members are resolved before any hook is placed, so a missing one skips the
     * whole preview group. The b and getFragmentShader hooks on several renders return fixed
     * sources without calling the host method. For d and l the host's shader text is patched
     * instead.
     */
    private void installPreviewRenderHooks(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer) {
        try {
            Class<?> renderA = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.a");
            Class<?> renderB = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.b");
            Class<?> renderG = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.g");
            Class<?> renderJ = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.j");
            Class<?> lutRender = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.LutRender");
            Class<?> renderH = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.h");
            Class<?> renderK = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.k");
            Class<?> renderD = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.d");
            Class<?> renderL = classLoader.loadClass("com.meizu.camera.effectlib.effects.renders.l");
            Class<?> baseProgram = classLoader.loadClass("com.meizu.camera.effectlib.effects.program.BaseRenderProgram");
            Field shaderProgramField = renderA.getDeclaredField("mShaderProgram");
            shaderProgramField.setAccessible(true);
            Field contextField = renderA.getDeclaredField("mContext");
            contextField.setAccessible(true);
            Method setHostFloat = baseProgram.getDeclaredMethod("setHostFloatValue", String.class, float.class);

            installer.hook(renderB.getName(), "b", chain -> SHADER_B_3D);
            installer.hook(renderB.getName(), "getFragmentShader", chain -> SHADER_B_2D);
            installer.hook(renderJ.getName(), "b", chain -> SHADER_J_3D);
            installer.hook(renderJ.getName(), "getFragmentShader", chain -> SHADER_J_2D);
            installer.hook(renderG.getName(), "b", chain -> SHADER_G_3D);
            installer.hook(renderG.getName(), "getFragmentShader", chain -> SHADER_G_2D);
            installer.hook(lutRender.getName(), "getFragmentShader", chain -> SHADER_LUT);
            installer.hook(renderK.getName(), "getFragmentShader", chain -> SHADER_K);
            installer.hook(renderH.getName(), "getFragmentShader", chain -> SHADER_H);
            installer.hook(renderD.getName(), "getFragmentShader", chain ->
                    patchAssetFilterShader((String) chain.proceed(), "centralColor"));
            installer.hook(renderL.getName(), "getFragmentShader", chain ->
                    patchAssetFilterShader((String) chain.proceed(), "deltaColor"));

            // The host update runs first and the strength is uploaded afterwards. Only the b,
            // LutRender, d and l render types get the uniform here.
            installer.hook(renderA.getName(), "updateParameters", chain -> {
                Object result = chain.proceed();
                Object render = chain.getThisObject();
                if (renderB.isInstance(render) || lutRender.isInstance(render)
                        || renderD.isInstance(render) || renderL.isInstance(render)) {
                    try {
                        // Covers renders that update before any other hook has loaded the local
                        // state.
                        if (!localLoaded) {
                            Object context = contextField.get(render);
                            if (context instanceof Context) ensureLocalLoaded((Context) context);
                        }
                        Object program = shaderProgramField.get(render);
                        if (program != null) {
                            // Example: strength 70 with the feature on uploads 0.7; with the
                            // feature off it uploads 1.0.
                            setHostFloat.invoke(program, UNIFORM_STRENGTH, effectiveStrengthFloat());
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        log.accept("Cannot upload preview filter strength", e);
                    }
                }
                return result;
            });

            // Methods that cannot be found are skipped silently by deoptimizeSafely.
            deoptimizeSafely(deoptimizer, baseProgram, "drawTexture",
                    int.class, int.class, int.class, int.class, int.class, int.class,
                    float[].class, float[].class);
            deoptimizeSafely(deoptimizer, renderA, "setupGraphics", boolean.class);
            deoptimizeSafely(deoptimizer, renderA, "getCommonFragmentShader", boolean.class);
            deoptimizeSafely(deoptimizer, renderB, "setupGraphics", boolean.class);
            deoptimizeSafely(deoptimizer, renderB, "a", boolean.class);
            deoptimizeSafely(deoptimizer, lutRender, "setupGraphics", boolean.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            log.accept("Cannot install camera preview filter strength hooks", e);
        }
    }

    /**
     * Adds the strength uniform to a host shader and blends the LUT result with sourceVariable.
     * For "centralColor" the line gl_FragColor = temprgb; becomes gl_FragColor =
     * vec4(mix(clamp(centralColor.rgb, 0.0, 1.0), clamp(temprgb.rgb, 0.0, 1.0), mzFilterStrength),
     * centralColor.a);.
     */
    private static String patchAssetFilterShader(String shader, String sourceVariable) {
        // A null source passes through, and a source that already names the uniform is returned
        // unchanged, so patching twice does nothing.
        if (shader == null || shader.contains(UNIFORM_STRENGTH)) return shader;
        String patched = shader;
        // The declaration goes after the boolIsCube uniform when present, and otherwise in front
        // of main.
        if (patched.contains("uniform bool boolIsCube;")) {
            patched = patched.replace("uniform bool boolIsCube;",
                    "uniform bool boolIsCube;\nuniform float " + UNIFORM_STRENGTH + ";");
        } else if (patched.contains("void main()")) {
            patched = patched.replace("void main()",
                    "uniform float " + UNIFORM_STRENGTH + ";\nvoid main()");
        } else {
            // Without either insertion point the source is returned untouched.
            return shader;
        }
        String output = "gl_FragColor = vec4(mix(clamp(" + sourceVariable
                + ".rgb, 0.0, 1.0), clamp(temprgb.rgb, 0.0, 1.0), "
                + UNIFORM_STRENGTH + "), " + sourceVariable + ".a);";
        // If the expected output line is missing, the unmodified source is returned, so the
        // uniform is never declared without being used.
        if (patched.contains("gl_FragColor = temprgb;")) {
            return patched.replace("gl_FragColor = temprgb;", output);
        }
        return shader;
    }

    /**
     * Blends the thumbnail bytes on the CPU instead of changing shaders, using the toolkit's
     * static source and filtered buffers.
     */
    private void installThumbnailHooks(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer) {
        try {
            Class<?> filterToolkit = classLoader.loadClass("com.meizu.media.toolkit.FilterToolkit");
            Class<?> toolkit = classLoader.loadClass("com.meizu.media.toolkit.Toolkit");
            Class<?> rgbaArray = classLoader.loadClass("com.meizu.media.toolkit.Rgba3dArray");
            Class<?> range2d = classLoader.loadClass("com.meizu.media.toolkit.Range2d");
            Field rgbaBytesField = filterToolkit.getDeclaredField("mRgbaBytes");
            rgbaBytesField.setAccessible(true);
            Field filterRgbaBytesField = filterToolkit.getDeclaredField("mFilterRgbaBytes");
            filterRgbaBytesField.setAccessible(true);

            // Uses argument 1 as the output buffer and arguments 2 and 3 as width and height,
            // reading the static buffers through get(null).
            installer.hook(toolkit.getName(), "lut3d", chain -> {
                int strength = effectiveStrength();
                // At full strength, or with the feature off, the host method runs untouched.
                if (strength >= 100) return chain.proceed();
                byte[] output = (byte[]) chain.getArgs().get(1);
                int width = (Integer) chain.getArgs().get(2);
                int height = (Integer) chain.getArgs().get(3);
                byte[] filtered = (byte[]) filterRgbaBytesField.get(null);
                byte[] original = (byte[]) rgbaBytesField.get(null);
                // Four bytes per pixel: a 100 by 80 thumbnail needs 32000 bytes in each buffer.
                int length = width * height * 4;
                // Blends only when the output is the very array held in mFilterRgbaBytes and both
                // buffers are large enough. Any other call runs the host method unchanged.
                if (output == null || output != filtered || original == null
                        || original.length < length || output.length < length) {
                    return chain.proceed();
                }
                // At zero strength the source bytes are copied over and the host method is never
                // run; the hook returns null.
                if (strength <= 0) {
                    System.arraycopy(original, 0, output, 0, length);
                    return null;
                }
                // Rounded integer blend per colour channel. For example, a source byte of 200, a
                // filtered byte of 100 and strength 30 give (200*70 + 100*30 + 50) / 100 = 170.
                Object result = chain.proceed();
                int invStrength = 100 - strength;
                for (int i = 0; i < length; i += 4) {
                    output[i] = (byte) (((original[i] & 0xFF) * invStrength
                            + (output[i] & 0xFF) * strength + 50) / 100);
                    output[i + 1] = (byte) (((original[i + 1] & 0xFF) * invStrength
                            + (output[i + 1] & 0xFF) * strength + 50) / 100);
                    output[i + 2] = (byte) (((original[i + 2] & 0xFF) * invStrength
                            + (output[i + 2] & 0xFF) * strength + 50) / 100);
                    // Alpha always comes from the source pixel.
                    output[i + 3] = original[i + 3];
                }
                return result;
            }, byte[].class, byte[].class, int.class, int.class, rgbaArray, range2d);

            deoptimizeSafely(deoptimizer, filterToolkit, "doFilter", String.class, boolean.class, boolean.class);
            deoptimizeSafely(deoptimizer, toolkit, "lut3d$default", toolkit, byte[].class, byte[].class,
                    int.class, int.class, rgbaArray, range2d, int.class, Object.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            log.accept("Cannot install camera filter thumbnail strength hooks", e);
        }
    }

    /**
     * Capture and XMP are in separate try blocks, so a failure in one leaves the other installed.
     */
    private void installCaptureAndXmpHooks(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer) {
        try {
            Class<?> baseParamData = classLoader.loadClass("com.meizu.camera.effectlib.utils.BaseParamData");
            // Records the effective strength against the parameter object once the host has set
            // its filter.
            installer.hook(baseParamData.getName(), "setFilterEffect", chain -> {
                Object result = chain.proceed();
                capturedStrengths.put(chain.getThisObject(), effectiveStrength());
                return result;
            }, String.class);

            Class<?> effectProgram = classLoader.loadClass("com.meizu.camera.effectlib.effects.program.EffectRenderProgram");
            Class<?> baseProgram = classLoader.loadClass("com.meizu.camera.effectlib.effects.program.BaseRenderProgram");
            Method getProgram = baseProgram.getDeclaredMethod("getProgram");
            // The capture program's fragment shader is replaced outright, ignoring the Context
            // argument.
            installer.hook(effectProgram.getName(), "getFragmentShader", chain -> SHADER_EFFECT_PROGRAM, Context.class);
            // The uniform is set before the host draw so the frame drawn by that call uses it.
            // Program 0 or a missing uniform (location -1) skips the upload. The GL calls run on
            // the calling thread and rely on the context current there.
            installer.hook(effectProgram.getName(), "draw", chain -> {
                try {
                    int program = (Integer) getProgram.invoke(chain.getThisObject());
                    if (program != 0) {
                        int location = GLES20.glGetUniformLocation(program, UNIFORM_STRENGTH);
                        if (location >= 0) {
                            Integer captured = effectRenderStrength.get();
                            // Prefers the value set by the surrounding drawFrame hook; a draw
                            // outside drawFrame uses the live strength.
                            int current = captured != null ? captured : effectiveStrength();
                            GLES20.glUniform1f(location, current / 100f);
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log.accept("Cannot upload capture filter strength", e);
                }
                return chain.proceed();
            }, float[].class, float[].class);

            Class<?> cameraEffectRender = classLoader.loadClass("com.meizu.camera.effectlib.effects.filters.EffectRenderEngine$CameraEffectRender");
            // Argument 1 is the parameter object. If setFilterEffect recorded a strength for it,
            // that value is used, otherwise the live strength.
            installer.hook(cameraEffectRender.getName(), "drawFrame", chain -> {
                Object data = chain.getArgs().get(1);
                Integer captured = data == null ? null : capturedStrengths.get(data);
                effectRenderStrength.set(captured != null ? captured : effectiveStrength());
                try {
                    return chain.proceed();
                } finally {
                    effectRenderStrength.remove();
                }
            }, byte[].class, baseParamData);

            deoptimizeSafely(deoptimizer, baseProgram, "initProgram", boolean.class, Context.class);
            deoptimizeSafely(deoptimizer, effectProgram, "doEffect",
                    int.class, int.class, int.class, int.class, int.class,
                    float[].class, float[].class, boolean.class);
            deoptimizeSafely(deoptimizer,
                    classLoader.loadClass("com.meizu.camera.effectlib.effects.filters.EffectRenderEngine$CameraEffectRender$init$1"),
                    "handleMessage", Message.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            log.accept("Cannot install camera capture filter strength hooks", e);
        }

        try {
            // Carries the strength into the re-edit metadata: fillBaseXmpMeta sets the per-thread
            // value, and the setUri hook, if it runs within that call on the same thread, writes
            // it with setLevel.
            Class<?> xmpHelper = classLoader.loadClass("com.meizu.media.camera.reedit.ReEditXmpHelper");
            Class<?> filterInfo = classLoader.loadClass("com.meizu.media.camera.reedit.ReEditXmpHelper$ReEditFilterInfo");
            Class<?> paramData = classLoader.loadClass("com.meizu.media.camera.data.ParamData");
            Method setLevel = filterInfo.getDeclaredMethod("setLevel", int.class);
            installer.hook(xmpHelper.getName(), "fillBaseXmpMeta", chain -> {
                Object data = chain.getArgs().get(0);
                // A hit needs the ParamData argument to match a key stored by the setFilterEffect
                // hook. Otherwise the live strength is used.
                Integer captured = data == null ? null : capturedStrengths.get(data);
                xmpStrength.set(captured != null ? captured : effectiveStrength());
                try {
                    return chain.proceed();
                } finally {
                    xmpStrength.remove();
                }
            }, paramData);
            // setLevel runs after the host's setUri, so the level is written after the URI has
            // been set.
            installer.hook(filterInfo.getName(), "setUri", chain -> {
                Object result = chain.proceed();
                try {
                    Integer captured = xmpStrength.get();
                    int value = captured != null ? captured : effectiveStrength();
                    setLevel.invoke(chain.getThisObject(), value);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log.accept("Cannot write filter strength to ReEdit XMP", e);
                }
                return result;
            }, String.class);
            deoptimizeSafely(deoptimizer, xmpHelper, "fillBaseXmpMeta", paramData);
        } catch (ReflectiveOperationException | LinkageError e) {
            log.accept("Cannot install camera ReEdit XMP filter strength hooks", e);
        }
    }

    /**
     * Only lookup failures are swallowed. Exceptions thrown by the deoptimizer itself reach the
     * caller's catch block.
     */
    private void deoptimizeSafely(Consumer<Method> deoptimizer, Class<?> type,
                                 String methodName, Class<?>... parameters) {
        try {
            deoptimizer.accept(type.getDeclaredMethod(methodName, parameters));
        } catch (ReflectiveOperationException ignored) {}
    }

    /**
     * getIdentifier returns 0 when the colour resource is absent, and that case uses the built-in
     * accent.
     */
    private static int resolveCameraAccentYellow(Context context) {
        try {
            int id = context.getResources().getIdentifier(
                    "mz_settting_item_select_color", "color", context.getPackageName());
            if (id != 0) return context.getColor(id);
        } catch (RuntimeException ignored) {}
        return DEFAULT_ACCENT_YELLOW;
    }

    /**
     * Rounded pixel size; at density 2.75, 36 dp gives 99 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Owns one floating bar added to a filter menu's parent, shared by the classic and LUT filter
     * UIs. The UI objects, their controls and update methods are kept in two slots, and the bar is
     * shown while either slot is showing, the feature is on and no countdown is active.
     */
    private final class BarController {
        private final ViewGroup parent;
        private final LinearLayout bar;
        private final TextView valueLabel;
        private final FluixCameraSliderView slider;
        private final FluixCameraSwitchView rememberSwitch;
        private View classicControl;
        private View lutControl;
        private Object classicUi;
        private Object lutUi;
        private Method classicUpdate;
        private Method lutUpdate;
        private AnimatorSet animSet;
        /**
         * Deferred hide posted by setShowing. Any later setShowing call cancels it first.
         */
        private Runnable pendingHide;
        private boolean classicShowing;
        private boolean lutShowing;
        /**
         * Target state of the last animateBar call, which may differ from the view's visibility
         * while an animation runs.
         */
        private boolean barVisible;
        /**
         * Recorded even when no menu is showing, so a later show still honours an ongoing
         * countdown.
         */
        private boolean countDown;

        /**
         * Recomputes the bar's bottom margin whenever the bound control is laid out again.
         */
        private final View.OnLayoutChangeListener anchorListener =
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updatePosition();

        /**
         * Builds the bar hidden, then adds the slider, a fixed-width value label and the remember
         * switch group, and attaches the bar to the parent before syncing the current state.
         */
        BarController(ViewGroup parent) {
            this.parent = parent;
            Context context = parent.getContext();
            int accent = resolveCameraAccentYellow(context);

            bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setVisibility(View.GONE);
            bar.setClipChildren(false);
            bar.setClipToPadding(false);
            bar.setElevation(dp(context, 4));
            // A clickable bar takes touches that land in its gaps, so they do not fall through to
            // the camera views underneath.
            bar.setClickable(true);

            valueLabel = new TextView(context);
            valueLabel.setTextColor(0xF2FFFFFF);
            valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            valueLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Tabular digits keep the label's width steady as the percentage changes.
            valueLabel.setFontFeatureSettings("tnum");
            valueLabel.setShadowLayer(dp(context, 1.5f), 0, dp(context, 0.75f), 0x99000000);
            valueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            valueLabel.setSingleLine(true);

            // The label follows every slider move, before state and thumbnails update.
            slider = new FluixCameraSliderView(context, accent, 50, (value, finished) -> {
                valueLabel.setText(value + "%");
                setStrengthFromUser(value, finished);
            });
            // Weight 1 with zero width lets the slider take whatever width the label and the
            // switch group leave.
            LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(0, dp(context, 36), 1f);
            bar.addView(slider, sliderLp);

            LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(dp(context, 36), ViewGroup.LayoutParams.WRAP_CONTENT);
            valueLp.setMarginStart(dp(context, 6));
            bar.addView(valueLabel, valueLp);

            LinearLayout rememberGroup = new LinearLayout(context);
            rememberGroup.setOrientation(LinearLayout.HORIZONTAL);
            rememberGroup.setGravity(Gravity.CENTER_VERTICAL);
            rememberGroup.setClickable(true);
            rememberGroup.setFocusable(false);
            LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 36));
            groupLp.setMarginStart(dp(context, 12));

            rememberSwitch = new FluixCameraSwitchView(context, accent);
            rememberGroup.addView(rememberSwitch, new LinearLayout.LayoutParams(dp(context, 36), dp(context, 22)));
            TextView rememberText = new TextView(context);
            rememberText.setText("记忆");
            rememberText.setTextColor(0xFFFFFFFF);
            rememberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            rememberText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            rememberText.setShadowLayer(dp(context, 2), 0, dp(context, 1), 0x99000000);
            rememberText.setSingleLine(true);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLp.setMarginStart(dp(context, 6));
            rememberGroup.addView(rememberText, textLp);
            // The whole group is the touch target and flips remember; the switch view itself
            // handles no touches.
            rememberGroup.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                setRememberFromUser(!remember);
            });
            bar.addView(rememberGroup, groupLp);

            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 36), Gravity.BOTTOM);
            int barMargin = dp(context, 20);
            barLp.leftMargin = barMargin;
            barLp.rightMargin = barMargin;
            // Initial margin only; updatePosition replaces it once an anchor control is known.
            barLp.bottomMargin = dp(context, 218);
            parent.addView(bar, barLp);
            syncState(strength, remember);
        }

        /**
         * The layout listener moves only when the control changes, so binding the same control
         * again never adds a second listener.
         */
        void bindUi(Object ui, View control, Method dataUpdateMethod, boolean lutUi) {
            if (lutUi) {
                if (lutControl != control) {
                    if (lutControl != null) lutControl.removeOnLayoutChangeListener(anchorListener);
                    lutControl = control;
                    if (lutControl != null) lutControl.addOnLayoutChangeListener(anchorListener);
                }
                this.lutUi = ui;
                this.lutUpdate = dataUpdateMethod;
            } else {
                if (classicControl != control) {
                    if (classicControl != null) classicControl.removeOnLayoutChangeListener(anchorListener);
                    classicControl = control;
                    if (classicControl != null) classicControl.addOnLayoutChangeListener(anchorListener);
                }
                this.classicUi = ui;
                this.classicUpdate = dataUpdateMethod;
            }
        }

        /**
         * A slot is cleared only when the given UI is the one bound there, so a stale destroy
         * cannot unbind a newer UI. The bar is hidden once both slots are empty.
         */
        void detachUi(Object ui, boolean isLut) {
            if (isLut && ui == lutUi) {
                if (lutControl != null) lutControl.removeOnLayoutChangeListener(anchorListener);
                lutUi = null;
                lutControl = null;
                lutShowing = false;
            } else if (!isLut && ui == classicUi) {
                if (classicControl != null) classicControl.removeOnLayoutChangeListener(anchorListener);
                classicUi = null;
                classicControl = null;
                classicShowing = false;
            }
            if (lutUi == null && classicUi == null) {
                cancelAnimations();
                bar.setVisibility(View.GONE);
                barVisible = false;
            }
        }

        /**
         * The switch animates only when the bar is actually on screen; otherwise it snaps.
         */
        void syncState(int strength, boolean remember) {
            slider.setValue(strength);
            valueLabel.setText(strength + "%");
            rememberSwitch.setChecked(remember, barVisible && bar.getVisibility() == View.VISIBLE);
        }

        /**
         * Turning off hides at once, with no animation. Turning on re-shows with animation only if
         * a menu is showing and no countdown is active.
         */
        void onFeatureEnabledChanged(boolean enabled) {
            if (!enabled) {
                cancelAnimations();
                bar.setVisibility(View.GONE);
                barVisible = false;
                return;
            }
            if ((classicShowing || lutShowing) && !countDown) {
                syncState(strength, remember);
                updatePosition();
                animateBar(true, true);
            }
        }

        /**
         * Records the slot's state, then works out visibility from both slots. A bar that is
         * already visible only has its alpha and offset reset, so a second menu showing does not
         * replay the entrance.
         */
        void setShowing(boolean lutUi, boolean showing, boolean animated, boolean superVisible) {
            if (lutUi) lutShowing = showing;
            else classicShowing = showing;
            if (pendingHide != null) {
                bar.removeCallbacks(pendingHide);
                pendingHide = null;
            }
            boolean visible = enabled && (classicShowing || lutShowing) && !countDown;
            if (visible) {
                syncState(strength, remember);
                updatePosition();
                bar.bringToFront();
                // When superVisible is set, the bar appears without animation even if animation
                // was asked for.
                if (!barVisible) animateBar(true, animated && !superVisible);
                else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setAlpha(1f);
                    bar.setTranslationY(0f);
                }
                return;
            }
            // Hide is deferred by one message when superVisible is set. A show that arrives first
            // cancels it, and the runnable checks the state again before hiding.
            if (superVisible && barVisible) {
                pendingHide = () -> {
                    pendingHide = null;
                    if (!enabled || (!classicShowing && !lutShowing) || countDown) {
                        animateBar(false, animated);
                    }
                };
                bar.post(pendingHide);
                return;
            }
            animateBar(false, animated);
        }

        /**
         * Does nothing else when the feature is off or no menu is showing. Otherwise the bar
         * toggles between invisible and visible with no animation.
         */
        void setCountDown(boolean inCountDown) {
            countDown = inCountDown;
            if (!enabled || (!classicShowing && !lutShowing)) return;
            if (countDown) {
                cancelAnimations();
                bar.setVisibility(View.INVISIBLE);
            } else {
                updatePosition();
                bar.setVisibility(View.VISIBLE);
                bar.setAlpha(1f);
                bar.setTranslationY(0f);
            }
        }

        /**
         * The LUT UI takes priority when both are showing. Invocation errors are ignored.
         */
        void refreshVisibleFilterThumbnails() {
            try {
                if (lutShowing && lutUi != null && lutUpdate != null) {
                    lutUpdate.invoke(lutUi);
                } else if (classicShowing && classicUi != null && classicUpdate != null) {
                    classicUpdate.invoke(classicUi);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }

        /**
         * Prefers the showing slot, LUT first. With neither showing it falls back to whichever
         * control is bound.
         */
        private View activeAnchor() {
            if (lutShowing && lutControl != null) return lutControl;
            if (classicShowing && classicControl != null) return classicControl;
            return classicControl != null ? classicControl : lutControl;
        }

        /**
         * Places the bar a 12 dp gap above the anchor control. Example at density 3: a parent 2000
         * px tall with the anchor top at 1700 gives 336 px, raised to the 360 px floor. Before
         * layout, the anchor's bottom margin plus its height, or 81 dp, plus the gap is used.
         */
        private void updatePosition() {
            View anchor = activeAnchor();
            if (anchor == null) return;
            ViewGroup.LayoutParams raw = bar.getLayoutParams();
            if (!(raw instanceof FrameLayout.LayoutParams)) return;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
            int gap = dp(bar.getContext(), 12f);
            int parentHeight = parent.getHeight();
            int anchorTop = anchor.getTop();
            int desired;
            if (parentHeight > 0 && anchorTop > 0) {
                desired = Math.max(dp(bar.getContext(), 120f), parentHeight - anchorTop + gap);
            } else {
                int anchorBottomMargin = 0;
                ViewGroup.LayoutParams anchorRaw = anchor.getLayoutParams();
                if (anchorRaw instanceof ViewGroup.MarginLayoutParams) {
                    anchorBottomMargin = ((ViewGroup.MarginLayoutParams) anchorRaw).bottomMargin;
                }
                int anchorHeight = anchor.getHeight() > 0 ? anchor.getHeight() : dp(bar.getContext(), 81f);
                desired = anchorBottomMargin + anchorHeight + gap;
            }
            // Layout params are set again only when the margin actually changes, which avoids a
            // layout pass on every anchor layout.
            if (lp.bottomMargin != desired) {
                lp.bottomMargin = desired;
                bar.setLayoutParams(lp);
            }
        }

        /**
         * Cancelling the set lets its end listener run with the old direction, so callers set the
         * new state after this.
         */
        private void cancelAnimations() {
            if (animSet != null) {
                animSet.cancel();
                animSet = null;
            }
            bar.clearAnimation();
        }

        /**
         * Without animation the final state is applied at once. With animation, a show fades in
         * over 300 ms and slides up 30 px after a 150 ms delay, while a hide fades over 200 ms
         * from the current alpha, so an interrupted show fades out from where it stopped.
         */
        private void animateBar(boolean show, boolean animated) {
            cancelAnimations();
            barVisible = show;
            if (!animated) {
                bar.setTranslationY(0f);
                bar.setAlpha(show ? 1f : 0f);
                bar.setVisibility(show ? View.VISIBLE : View.GONE);
                return;
            }
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator alpha = ObjectAnimator.ofFloat(bar, View.ALPHA,
                    show ? 0f : bar.getAlpha(), show ? 1f : 0f);
            alpha.setDuration(show ? 300L : 200L);
            alpha.setStartDelay(show ? 150L : 0L);
            alpha.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1f));
            ObjectAnimator translate = ObjectAnimator.ofFloat(bar, View.TRANSLATION_Y,
                    show ? 30f : 0f, show ? 0f : 30f);
            translate.setDuration(300L);
            translate.setStartDelay(show ? 150L : 0L);
            translate.setInterpolator(new PathInterpolator(0.25f, 0f, 0.25f, 1f));
            set.playTogether(alpha, translate);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // At the start of a show, the bar becomes visible at near-zero alpha.
                    if (show) {
                        bar.setAlpha(0.01f);
                        bar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (show) {
                        bar.setAlpha(1f);
                        bar.setTranslationY(0f);
                        bar.setVisibility(View.VISIBLE);
                    } else {
                        bar.setVisibility(View.GONE);
                        bar.setTranslationY(0f);
                    }
                }
            });
            animSet = set;
            set.start();
        }
    }

    /**
     * finished is true only for the last value of a gesture: on release or cancel.
     */
    private interface SliderChangeListener {
        void onChanged(int value, boolean finished);
    }

    /**
     * Draws a pill track with an accent fill up to the thumb and a dot at referenceValue, and maps
     * touch positions to whole percentages.
     */
    private static final class FluixCameraSliderView extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final SliderChangeListener listener;
        /**
         * Value marked by the dot, which also triggers a haptic tick.
         */
        private final int referenceValue;
        private final float trackH;
        private final float thumbR;
        private final float keyPointR;
        private final int accentColor;
        private int value = 50;
        /**
         * Last value that produced a tick, so holding on a key value ticks only once.
         */
        private int lastHapticValue = -1;

        FluixCameraSliderView(Context context, int accentColor, int referenceValue, SliderChangeListener listener) {
            super(context);
            this.accentColor = accentColor;
            this.referenceValue = referenceValue;
            this.listener = listener;
            float d = context.getResources().getDisplayMetrics().density;
            trackH = 20f * d;
            thumbR = 7f * d;
            keyPointR = 2.75f * d;

            trackPaint.setColor(TRACK_BG_COLOR);
            trackPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(TRACK_STROKE_COLOR);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(0.75f * d);
            activePaint.setColor(accentColor);
            activePaint.setStyle(Paint.Style.FILL);
            dotPaint.setStyle(Paint.Style.FILL);
            thumbPaint.setColor(0xFFFFFFFF);
            thumbPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Changes only the drawing and never calls the listener, so syncing from state cannot loop
         * back into setStrengthFromUser.
         */
        void setValue(int next) {
            int clamped = ModuleSettings.cameraFilterStrength(next);
            if (value != clamped) {
                value = clamped;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // A view no wider than the track height has no travel, so nothing is drawn.
            if (w <= trackH || h <= 0) return;
            float cy = h / 2f;
            float r = trackH / 2f;
            float travel = w - trackH;
            float fraction = value / 100f;
            float cx = travel * fraction + r;
            // Drawn in order: the background pill, an inset stroke kept inside the bounds by half
            // its width, then the active pill from the left edge to past the thumb.
            rect.set(0, cy - r, w, cy + r);
            canvas.drawRoundRect(rect, r, r, trackPaint);
            float sw = strokePaint.getStrokeWidth() / 2f;
            rect.set(sw, cy - r + sw, w - sw, cy + r - sw);
            canvas.drawRoundRect(rect, r - sw, r - sw, strokePaint);
            rect.set(0, cy - r, cx + r, cy + r);
            canvas.drawRoundRect(rect, r, r, activePaint);
            // Reference dot is brighter once the active part of the track covers it
            float refX = r + travel * (referenceValue / 100f);
            dotPaint.setColor(refX <= cx + r ? 0xE6FFFFFF : 0x59FFFFFF);
            canvas.drawCircle(refX, cy, keyPointR, dotPaint);
            canvas.drawCircle(cx, cy, thumbR, thumbPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float w = getWidth();
            if (w <= trackH) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = getParent();
                    // Stops parent views from taking over the gesture for scrolling while the
                    // thumb is dragged.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    lastHapticValue = value;
                    updateFromX(event.getX(), false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateFromX(event.getX(), false);
                    return true;
                case MotionEvent.ACTION_UP:
                    updateFromX(event.getX(), true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture reports the current value as finished, so it is still
                    // persisted.
                    listener.onChanged(value, true);
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        /**
         * Example: width 300 px, track 60 px, x = 150 gives (150 - 30) / 240 = 0.5, which is 50.
         * Touches past either end clamp to 0 or 100. When the value is unchanged, only a final
         * report is sent.
         */
        private void updateFromX(float x, boolean finished) {
            float r = trackH / 2f;
            float travel = Math.max(1f, getWidth() - trackH);
            float travelling = x - r;
            float fraction = Math.max(0f, Math.min(1f, travelling / travel));
            int next = ModuleSettings.cameraFilterStrength(Math.round(fraction * 100f));
            if (next != value) {
                value = next;
                invalidate();
                // Ticks on reaching 0, the reference value or 100.
                if ((next == 0 || next == referenceValue || next == 100) && lastHapticValue != next) {
                    lastHapticValue = next;
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                }
                listener.onChanged(value, finished);
            } else if (finished) {
                listener.onChanged(value, true);
            }
        }
    }

    /**
     * Two-state switch drawn from progress, where 0 is off and 1 is on; the track colour blends
     * from the background to the accent.
     */
    private static final class FluixCameraSwitchView extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
        private final float cornerRadius;
        private final float thumbR;
        private final int accentColor;
        private boolean checked = true;
        private float progress = 1f;
        private ValueAnimator animator;

        FluixCameraSwitchView(Context context, int accentColor) {
            super(context);
            this.accentColor = accentColor;
            float d = context.getResources().getDisplayMetrics().density;
            cornerRadius = 12f * d;
            thumbR = 8f * d;
            trackPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(TRACK_STROKE_COLOR);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(0.75f * d);
            thumbPaint.setColor(0xFFFFFFFF);
            thumbPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * When already at the target with no animation running, it only snaps progress. Otherwise
         * any running animation is cancelled and a new one starts from the current progress, so a
         * quick double toggle reverses smoothly.
         */
        void setChecked(boolean value, boolean animate) {
            if (checked == value && (animator == null || !animator.isRunning())) {
                progress = value ? 1f : 0f;
                invalidate();
                return;
            }
            checked = value;
            float target = value ? 1f : 0f;
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (!animate) {
                progress = target;
                invalidate();
                return;
            }
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(180L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) return;
            int color = (int) colorEvaluator.evaluate(progress, TRACK_BG_COLOR, accentColor);
            trackPaint.setColor(color);
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, trackPaint);
            if (progress < 0.99f) {
                strokePaint.setAlpha(Math.round((1f - progress) * 51f));
                float sw = strokePaint.getStrokeWidth() / 2f;
                rect.set(sw, sw, w - sw, h - sw);
                canvas.drawRoundRect(rect, cornerRadius - sw, cornerRadius - sw, strokePaint);
            }
            // The thumb is centred vertically with equal side padding; at 66 px height and a 24 px
            // radius the padding is 9, so the off centre sits at 33.
            float padding = (h - thumbR * 2f) / 2f;
            float offCx = thumbR + padding;
            float onCx = w - padding - thumbR;
            float cx = offCx + (onCx - offCx) * progress;
            canvas.drawCircle(cx, h / 2f, thumbR, thumbPaint);
        }
    }

    // Replacement fragment shaders: each blends the LUT result with the original colour by mzFilterStrength.
    private static final String SHADER_G_2D = "#ifdef USE_NORMAL_TEXTURE\n"
            + "uniform sampler2D tex_sampler;\n"
            + "#else\n"
            + "#extension GL_OES_EGL_image_external : require\n"
            + "uniform samplerExternalOES tex_sampler;\n"
            + "#endif\n"
            + "precision mediump float;\n"
            + "uniform sampler2D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  float y, u, v;\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = color.rgb;\n"
            + "  color.r = clamp(color.r, 0.0, 0.996);\n"
            + "  color.g = clamp(color.g, 0.0, 0.996);\n"
            + "  color.b = clamp(color.b, 0.0, 0.996);\n"
            + "  int r_val = int(color.r * 63.0);\n"
            + "  int g_val = int(color.g * 63.0) + 1;\n"
            + "  g_val = g_val < 0 ? 0 : g_val > 62 ? 62 : g_val;\n"
            + "  int offset = r_val * 64 + g_val;\n"
            + "  float u_off = color.b;\n"
            + "  float v_off = float(offset) / 4096.0;\n"
            + "  vec4 temp_rgb = texture2D(lut_tab, vec2(u_off, v_off));\n"
            + "  temp_rgb.rgb = mix(mzOrig, temp_rgb.rgb, " + UNIFORM_STRENGTH + ");\n"
            + "  temp_rgb.a = alphaValue;\n"
            + "  y = 0.299 * (temp_rgb.r) + 0.587 * (temp_rgb.g) + 0.114 * (temp_rgb.b);\n"
            + "  u = -0.1687 * (temp_rgb.r) - 0.3313 * (temp_rgb.g) + 0.5 * (temp_rgb.b) + 0.5;\n"
            + "  v = 0.5 * (temp_rgb.r) - 0.4187 * (temp_rgb.g) - 0.0813 * (temp_rgb.b) + 0.5;\n"
            + "  gl_FragColor = vec4(y, u, v, 1.0);\n"
            + "}\n";

    /**
     * Like SHADER_G_2D but with a 3D table sampled in blue, green, red order. Blending uses the
     * source colour taken before clamping, and the output is converted to luma and chroma.
     */
    private static final String SHADER_G_3D = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "#ifdef USE_NORMAL_TEXTURE\n"
            + "uniform sampler2D tex_sampler;\n"
            + "#else\n"
            + "uniform samplerExternalOES tex_sampler;\n"
            + "#endif\n"
            + "precision mediump float;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  float y, u, v;\n"
            + "  vec4 s = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = s.rgb;\n"
            + "  s.r = clamp(s.r, 0.0, 0.996);\n"
            + "  s.g = clamp(s.g, 0.0, 0.996);\n"
            + "  s.b = clamp(s.b, 0.0, 0.996);\n"
            + "  vec4 temp_rgb = texture3D(lut_tab, vec3(s.b, s.g, s.r));\n"
            + "  temp_rgb.rgb = mix(mzOrig, temp_rgb.rgb, " + UNIFORM_STRENGTH + ");\n"
            + "  temp_rgb.a = alphaValue;\n"
            + "  y = 0.299 * (temp_rgb.r) + 0.587 * (temp_rgb.g) + 0.114 * (temp_rgb.b);\n"
            + "  u = -0.1687 * (temp_rgb.r) - 0.3313 * (temp_rgb.g) + 0.5 * (temp_rgb.b) + 0.5;\n"
            + "  v = 0.5 * (temp_rgb.r) - 0.4187 * (temp_rgb.g) - 0.0813 * (temp_rgb.b) + 0.5;\n"
            + "  gl_FragColor = vec4(y, u, v, 1.0);\n"
            + "}\n";

    /**
     * 3D table sampled in red, green, blue order. The table result is clamped before blending, and
     * the output is converted to luma and chroma with alpha 1.
     */
    private static final String SHADER_H = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "#ifdef USE_NORMAL_TEXTURE\n"
            + "uniform sampler2D tex_sampler;\n"
            + "#else\n"
            + "uniform samplerExternalOES tex_sampler;\n"
            + "#endif\n"
            + "precision mediump float;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  float r, g, b, y, u, v;\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = color.rgb;\n"
            + "  r = clamp(color.r, 0.0, 0.996);\n"
            + "  g = clamp(color.g, 0.0, 0.996);\n"
            + "  b = clamp(color.b, 0.0, 0.996);\n"
            + "  vec4 temp_rgb = texture3D(lut_tab, vec3(r, g, b));\n"
            + "  temp_rgb.r = clamp(temp_rgb.r, 0.0, 1.0);\n"
            + "  temp_rgb.g = clamp(temp_rgb.g, 0.0, 1.0);\n"
            + "  temp_rgb.b = clamp(temp_rgb.b, 0.0, 1.0);\n"
            + "  temp_rgb.rgb = mix(mzOrig, temp_rgb.rgb, " + UNIFORM_STRENGTH + ");\n"
            + "  y = 0.299 * (temp_rgb.r) + 0.587 * (temp_rgb.g) + 0.114 * (temp_rgb.b);\n"
            + "  u = -0.1687 * (temp_rgb.r) - 0.3313 * (temp_rgb.g) + 0.5 * (temp_rgb.b) + 0.5;\n"
            + "  v = 0.5 * (temp_rgb.r) - 0.4187 * (temp_rgb.g) - 0.0813 * (temp_rgb.b) + 0.5;\n"
            + "  gl_FragColor = vec4(y, u, v, 1.0);\n"
            + "}\n";

    /**
     * 3D table in blue, green, red order, blended output as RGB with alphaValue and no colour
     * conversion.
     */
    private static final String SHADER_J_3D = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "precision mediump float;\n"
            + "uniform sampler2D tex_sampler;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  vec4 s = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = s.rgb;\n"
            + "  s.r = clamp(s.r, 0.0, 0.996);\n"
            + "  s.g = clamp(s.g, 0.0, 0.996);\n"
            + "  s.b = clamp(s.b, 0.0, 0.996);\n"
            + "  vec4 mzLut = texture3D(lut_tab, vec3(s.b, s.g, s.r));\n"
            + "  gl_FragColor = vec4(mix(mzOrig, mzLut.rgb, " + UNIFORM_STRENGTH + "), alphaValue);\n"
            + "}\n";

    /**
     * 2D table addressed by an offset built from red and green, with blue as the horizontal
     * coordinate. It has no external-texture branch and outputs blended RGB with alphaValue.
     */
    private static final String SHADER_J_2D = "precision mediump float;\n"
            + "uniform sampler2D tex_sampler;\n"
            + "uniform sampler2D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = color.rgb;\n"
            + "  color.r = clamp(color.r, 0.0, 0.996);\n"
            + "  color.g = clamp(color.g, 0.0, 0.996);\n"
            + "  color.b = clamp(color.b, 0.0, 0.996);\n"
            + "  int r_val = int(color.r * 63.0);\n"
            + "  int g_val = int(color.g * 63.0) + 1;\n"
            + "  g_val = g_val < 0 ? 0 : g_val > 62 ? 62 : g_val;\n"
            + "  int offset = r_val * 64 + g_val;\n"
            + "  float u_off = color.b;\n"
            + "  float v_off = float(offset) / 4096.0;\n"
            + "  vec4 mzLut = texture2D(lut_tab, vec2(u_off, v_off));\n"
            + "  gl_FragColor = vec4(mix(mzOrig, mzLut.rgb, " + UNIFORM_STRENGTH + "), alphaValue);\n"
            + "}\n";

    /**
     * Same sampling and output as SHADER_J_3D, and can also read a normal texture when
     * USE_NORMAL_TEXTURE is defined.
     */
    private static final String SHADER_B_3D = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "#ifdef USE_NORMAL_TEXTURE\n"
            + "uniform sampler2D tex_sampler;\n"
            + "#else\n"
            + "uniform samplerExternalOES tex_sampler;\n"
            + "#endif\n"
            + "precision mediump float;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  vec4 s = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = s.rgb;\n"
            + "  s.r = clamp(s.r, 0.0, 0.996);\n"
            + "  s.g = clamp(s.g, 0.0, 0.996);\n"
            + "  s.b = clamp(s.b, 0.0, 0.996);\n"
            + "  vec4 mzLut = texture3D(lut_tab, vec3(s.b, s.g, s.r));\n"
            + "  gl_FragColor = vec4(mix(mzOrig, mzLut.rgb, " + UNIFORM_STRENGTH + "), alphaValue);\n"
            + "}\n";

    /**
     * Same lookup as SHADER_J_2D, and can also read a normal texture when USE_NORMAL_TEXTURE is
     * defined.
     */
    private static final String SHADER_B_2D = "#ifdef USE_NORMAL_TEXTURE\n"
            + "uniform sampler2D tex_sampler;\n"
            + "#else\n"
            + "#extension GL_OES_EGL_image_external : require\n"
            + "uniform samplerExternalOES tex_sampler;\n"
            + "#endif\n"
            + "precision mediump float;\n"
            + "uniform sampler2D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = color.rgb;\n"
            + "  color.r = clamp(color.r, 0.0, 0.996);\n"
            + "  color.g = clamp(color.g, 0.0, 0.996);\n"
            + "  color.b = clamp(color.b, 0.0, 0.996);\n"
            + "  int r_val = int(color.r * 63.0);\n"
            + "  int g_val = int(color.g * 63.0) + 1;\n"
            + "  g_val = g_val < 0 ? 0 : g_val > 62 ? 62 : g_val;\n"
            + "  int offset = r_val * 64 + g_val;\n"
            + "  float u_off = color.b;\n"
            + "  float v_off = float(offset) / 4096.0;\n"
            + "  vec4 mzLut = texture2D(lut_tab, vec2(u_off, v_off));\n"
            + "  gl_FragColor = vec4(mix(mzOrig, mzLut.rgb, " + UNIFORM_STRENGTH + "), alphaValue);\n"
            + "}\n";

    /**
     * 3D table in red, green, blue order. It declares b_IsCube but does not read it, and outputs
     * blended RGB with alphaValue.
     */
    private static final String SHADER_LUT = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "#ifdef USE_NORMAL_TEXTURE\n"
            + "uniform sampler2D tex_sampler;\n"
            + "#else\n"
            + "uniform samplerExternalOES tex_sampler;\n"
            + "#endif\n"
            + "precision mediump float;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform bool b_IsCube;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  float r, g, b;\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = color.rgb;\n"
            + "  r = clamp(color.r, 0.0, 0.996);\n"
            + "  g = clamp(color.g, 0.0, 0.996);\n"
            + "  b = clamp(color.b, 0.0, 0.996);\n"
            + "  vec4 mzLut = texture3D(lut_tab, vec3(r, g, b));\n"
            + "  gl_FragColor = vec4(mix(mzOrig, mzLut.rgb, " + UNIFORM_STRENGTH + "), alphaValue);\n"
            + "}\n";

    // Capture shader working on Y/UV planes; converts to RGB, blends, and converts back
    private static final String SHADER_EFFECT_PROGRAM = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "precision mediump float;\n"
            + "uniform sampler2D textureY;\n"
            + "uniform sampler2D textureUV;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform bool boolIsCube;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  float r, g, b, y, u, v;\n"
            + "  float y2, u2, v2;\n"
            + "  y = texture2D(textureY, v_texcoord).r;\n"
            + "  u = texture2D(textureUV, v_texcoord).a - 0.5;\n"
            + "  v = texture2D(textureUV, v_texcoord).r - 0.5;\n"
            + "  if (" + UNIFORM_STRENGTH + " <= 0.001) {\n"
            + "    gl_FragColor = vec4(y, u + 0.5, v + 0.5, 1.0);\n"
            + "    return;\n"
            + "  }\n"
            + "  r = y + 1.402 * v;\n"
            + "  g = y - 0.34414 * u - 0.71414 * v;\n"
            + "  b = y + 1.772 * u;\n"
            + "  r = clamp(r, 0.0, 1.0);\n"
            + "  g = clamp(g, 0.0, 1.0);\n"
            + "  b = clamp(b, 0.0, 1.0);\n"
            + "  vec4 temprgb = boolIsCube\n"
            + "    ? texture3D(lut_tab, vec3(r, g, b))\n"
            + "    : texture3D(lut_tab, vec3(b, g, r));\n"
            + "  vec3 mixedRgb = mix(vec3(r, g, b), temprgb.rgb, " + UNIFORM_STRENGTH + ");\n"
            + "  y2 = 0.299 * mixedRgb.r + 0.587 * mixedRgb.g + 0.114 * mixedRgb.b;\n"
            + "  u2 = -0.1687 * mixedRgb.r - 0.3313 * mixedRgb.g + 0.5 * mixedRgb.b + 0.5;\n"
            + "  v2 = 0.5 * mixedRgb.r - 0.4187 * mixedRgb.g - 0.0813 * mixedRgb.b + 0.5;\n"
            + "  gl_FragColor = vec4(y2, u2, v2, 1.0);\n"
            + "}\n";

    /**
     * Like SHADER_LUT with a plain 2D source, clamping the table result; the output keeps the
     * table's alpha, not alphaValue.
     */
    private static final String SHADER_K = "#extension GL_OES_EGL_image_external : require\n"
            + "#extension GL_OES_texture_3D : enable\n"
            + "precision mediump float;\n"
            + "uniform sampler2D tex_sampler;\n"
            + "uniform mediump sampler3D lut_tab;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform float alphaValue;\n"
            + "uniform bool b_IsCube;\n"
            + "uniform float " + UNIFORM_STRENGTH + ";\n"
            + "void main() {\n"
            + "  float r, g, b;\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  vec3 mzOrig = color.rgb;\n"
            + "  r = clamp(color.r, 0.0, 0.996);\n"
            + "  g = clamp(color.g, 0.0, 0.996);\n"
            + "  b = clamp(color.b, 0.0, 0.996);\n"
            + "  vec4 temprgb = texture3D(lut_tab, vec3(r, g, b));\n"
            + "  temprgb.r = clamp(temprgb.r, 0.0, 1.0);\n"
            + "  temprgb.g = clamp(temprgb.g, 0.0, 1.0);\n"
            + "  temprgb.b = clamp(temprgb.b, 0.0, 1.0);\n"
            + "  gl_FragColor = vec4(mix(mzOrig, temprgb.rgb, " + UNIFORM_STRENGTH + "), temprgb.a);\n"
            + "}\n";
}
