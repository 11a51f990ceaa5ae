/*
 * Changes Meizu Camera's night behavior in two independently installed parts. Detection hooks,
 * active when the disable setting is on and the mode is AUTO, close the night scene instead of
 * checking it and rewrite one metadata notification. Exposure hooks, active in SUPER_NIGHT with
 * the setting on, form a per-thread chain: Ma opens an Exposure, I8 marks burst captures with
 * their frame count, R8 remembers the still-capture builder, and the build hook splits the
 * configured total exposure across frames. getTotalExposureTime also reports that total.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Keeps automatic night mode out of Automatic and extends Super Night only. */
final class CameraNightHooks {
    private final SharedPreferences settings;
    private final BiConsumer<String, Throwable> log;
    /**
     * Exposure of the capture running on this thread; hooks see none unless Ma is running on their
     * thread.
     */
    private final ThreadLocal<Exposure> capture = new ThreadLocal<>();
    private Method mode;
    private Object meizu;
    private Object qualcomm;
    private Method snExposure;
    private Method evList;
    private Method priority;
    private Method priorityExposure;
    private Method setTag;
    private Method getTag;
    /**
     * Static int fields of DeviceHelper: L8 gives the default frame count, T8 a one-based index
     * into the EV list.
     */
    private Field defaultFrames;
    private Field frameCountIndex;

    CameraNightHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
    }

    /**
     * Each part has its own catch, so failing to resolve one still installs the other.
     */
    void install(ClassLoader loader, SignalHooks.Installer hook,
            Consumer<Method> deoptimize) {
        try {
            installDetection(loader, hook, deoptimize);
        } catch (ReflectiveOperationException | LinkageError exception) {
            log.accept("Cannot resolve camera automatic night hooks", exception);
        }
        try {
            installExposure(loader, hook, deoptimize);
        } catch (ReflectiveOperationException | LinkageError exception) {
            log.accept("Cannot resolve camera night exposure hooks", exception);
        }
    }

    /**
     * Compares expected with the name of the enum returned by the static method d.
     */
    private boolean inMode(String expected) throws ReflectiveOperationException {
        return expected.equals(((Enum<?>) mode.invoke(null)).name());
    }

    private boolean blockAutoNight() throws ReflectiveOperationException {
        return settings.getBoolean("camera_disable_auto_night", false)
                && inMode("AUTO");
    }

    private void installDetection(ClassLoader loader, SignalHooks.Installer hook,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> int_ = int.class;
        Class<?> float_ = float.class;
        Class<?> modeType = loader.loadClass(
                "com.meizu.media.camera.mode.CameraModeType");
        mode = modeType.getDeclaredMethod("d");

        Class<?> scene = loader.loadClass(
                "com.meizu.media.camera.camcontroller.NightSceneUtil");
        Method close = scene.getDeclaredMethod("closeNightScene");
        for (Class<?>[] parameters : new Class<?>[][] {
                {int_, float_, float_, int_}, {int_, int_, int_}}) {
            scene.getDeclaredMethod("checkNightScene", parameters);
            // When blocking, the night scene is closed and the original check is skipped.
            hook.hook(scene.getName(), "checkNightScene", chain -> {
                if (!blockAutoNight()) return chain.proceed();
                close.invoke(null);
                return null;
            }, parameters);
        }

        Class<?> ui = loader.loadClass("com.meizu.media.camera.ui.MzCommonUI");
        ui.getDeclaredMethod("handleMetaDataNotify", int_, int_);
        hook.hook(ui.getName(), "handleMetaDataNotify", chain -> {
            // Only notification 401 changes while blocking: its second argument becomes 1.
            if (!blockAutoNight() || (int) chain.getArg(0) != 401) return chain.proceed();
            return chain.proceed(new Object[] {401, 1});
        }, int_, int_);

        Class<?> callback = loader.loadClass(
                "com.meizu.media.camera.camcontroller.i0$f1");
        deoptimize.accept(callback.getDeclaredMethod("x", int_, float_, float_, int_));
        for (Method method : ui.getDeclaredMethods()) {
            if (Set.of("onMeizuMetaDataNotify", "onNightDetectionResult",
                    "onNightIconClick").contains(method.getName())) {
                deoptimize.accept(method);
            }
        }
        log.accept("Camera automatic night hooks registered", null);
    }

    private void installExposure(ClassLoader loader, SignalHooks.Installer hook,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> scene = loader.loadClass(
                "com.meizu.media.camera.camcontroller.NightSceneUtil");
        Class<?> owner = loader.loadClass(
                "com.meizu.media.camera.camcontroller.i0");
        Class<?> params = loader.loadClass("com.meizu.media.camera.data.ParamData");
        Class<?> code = loader.loadClass(
                "com.meizu.media.camera.util.Contants$CameraService$RequestCode");
        Class<?> device = loader.loadClass("com.meizu.media.camera.util.DeviceHelper");
        defaultFrames = device.getDeclaredField("L8");
        defaultFrames.setAccessible(true);
        frameCountIndex = defaultFrames.getDeclaringClass().getDeclaredField("T8");
        frameCountIndex.setAccessible(true);

        Class<?> meizuTag = loader.loadClass("com.meizu.camera.customtag.MeizuTag");
        Class<?> qualcommTag = loader.loadClass("com.meizu.camera.customtag.QualCommTag");
        // The tag getters are instance methods, so the INSTANCE singletons are kept.
        meizu = meizuTag.getField("INSTANCE").get(null);
        qualcomm = qualcommTag.getField("INSTANCE").get(null);
        snExposure = meizuTag.getMethod("getSn_exposure_time_request");
        evList = meizuTag.getMethod("getCapture_ev_list_request");
        priority = qualcommTag.getMethod("getIso_exp_priority_select_request");
        priorityExposure = qualcommTag.getMethod("getIso_exp_priority_use_iso_exp_request");
        setTag = loader.loadClass("com.meizu.media.camera.util.CameraKeyExKt").getDeclaredMethod(
                "setIgnoreExc", CaptureRequest.Builder.class, CaptureRequest.Key.class,
                Object.class);
        getTag = setTag.getDeclaringClass().getDeclaredMethod(
                "getIgnoreExc", CaptureRequest.Builder.class, CaptureRequest.Key.class);

        Class<?>[] capture = {
                params, int.class, int.class, float.class, int.class,
                long.class, UUID.class, code
        };
        Method makeCapture = owner.getDeclaredMethod("Ma", capture);
        Method makeBurst = owner.getDeclaredMethod("I8",
                CaptureRequest.Builder.class, int.class, long.class, int.class,
                float.class, float[].class, boolean.class);
        scene.getDeclaredMethod("getTotalExposureTime", int.class);

        // Opens an Exposure with the configured total and max(1, L8) frames for the duration of
        // Ma; the previous value is restored afterwards, or the thread-local cleared if there was
        // none.
        hook.hook(owner.getName(), "Ma", chain -> {
            if (!exposureEnabled()) return chain.proceed();
            Exposure previous = this.capture.get();
            this.capture.set(new Exposure(exposureMs(),
                    Math.max(1, defaultFrames.getInt(null))));
            try {
                return chain.proceed();
            } finally {
                if (previous == null) this.capture.remove();
                else this.capture.set(previous);
            }
        }, capture);
        // Inside a capture, I8 switches to burst with its fourth argument as frame count, at least
        // 1, and restores both values afterwards.
        hook.hook(owner.getName(), "I8", chain -> {
            Exposure state = this.capture.get();
            if (state == null) return chain.proceed();
            int oldFrames = state.frames;
            boolean oldBurst = state.burst;
            state.frames = Math.max(1, (int) chain.getArg(3));
            state.burst = true;
            try {
                return chain.proceed();
            } finally {
                state.frames = oldFrames;
                state.burst = oldBurst;
            }
        }, makeBurst.getParameterTypes());
        Method nightRequest = owner.getDeclaredMethod("R8",
                CaptureRequest.Builder.class, boolean.class, boolean.class);
        hook.hook(owner.getName(), "R8", chain -> {
            Object result = chain.proceed();
            Exposure state = this.capture.get();
            CaptureRequest.Builder builder = (CaptureRequest.Builder) chain.getArg(0);
            // Capture intent 2 is the still-capture value; only such a builder is remembered.
            if (state != null && builder != null && Integer.valueOf(2).equals(
                    builder.get(CaptureRequest.CONTROL_CAPTURE_INTENT))) {
                state.builder = builder;
            }
            return result;
        }, nightRequest.getParameterTypes());
        hook.hook(CaptureRequest.Builder.class.getName(), "build", chain -> {
            Exposure state = this.capture.get();
            // Matching by identity changes only the remembered builder; errors are logged and
            // build still proceeds.
            if (state != null && state.builder == chain.getThisObject() && Integer.valueOf(2).equals(
                    state.builder.get(CaptureRequest.CONTROL_CAPTURE_INTENT))) {
                try {
                    applyExposure((CaptureRequest.Builder) chain.getThisObject(), state);
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    log.accept("Cannot apply camera night exposure", exception);
                }
            }
            return chain.proceed();
        });
        // Returns the configured total for any argument without calling the original.
        hook.hook(scene.getName(), "getTotalExposureTime", chain -> exposureEnabled()
                ? Long.valueOf(exposureMs()) : chain.proceed(), int.class);

        deoptimize.accept(loader.loadClass(
                "com.meizu.media.camera.camcontroller.g").getDeclaredMethod("run"));
        deoptimize.accept(makeCapture);
        deoptimize.accept(makeBurst);
        for (Method method : scene.getDeclaredMethods()) deoptimize.accept(method);
        for (Method method : owner.getDeclaredMethods()) {
            if (Set.of("v8", "R8", "Fb", "G8", "U9").contains(method.getName())) {
                deoptimize.accept(method);
            }
        }
        log.accept("Camera night exposure hooks registered", null);
    }

    private boolean exposureEnabled() throws ReflectiveOperationException {
        return settings.getBoolean("camera_night_exposure_enabled", false)
                && inMode("SUPER_NIGHT");
    }

    /**
     * The raw setting, 3000 when unset, goes through ModuleSettings.cameraNightExposureMs.
     */
    private int exposureMs() {
        return ModuleSettings.cameraNightExposureMs(
                settings.getInt("camera_night_exposure_ms", 3000));
    }

    private void applyExposure(CaptureRequest.Builder builder, Exposure state)
            throws ReflectiveOperationException {
        int frames = state.frames;
        // A non-burst capture takes its frame count from the EV list entry at T8-1 when it exists
        // and is positive.
        if (!state.burst) {
            Object key = evList.invoke(meizu);
            float[] values = key == null ? null
                    : (float[]) getTag.invoke(null, builder, key);
            int index = frameCountIndex.getInt(null) - 1;
            if (values != null && index >= 0 && index < values.length
                    && values[index] > 0) frames = Math.max(1, (int) values[index]);
        }
        // frames is always at least 1; 3000 ms over 4 frames gives 750,000,000 ns each.
        long nanos = state.totalMs * 1_000_000L / frames;
        if (state.burst) {
            Long oldExposure = builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            Integer oldIso = builder.get(CaptureRequest.SENSOR_SENSITIVITY);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, nanos);
            if (oldExposure != null && oldExposure > 0 && oldIso != null) {
                // ISO scales by old over new exposure to keep their product: ISO 800 at
                // 100,000,000 ns becomes 107 at 750,000,000 ns, clamped to at least 1.
                long iso = Math.round((double) oldIso * oldExposure / nanos);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY,
                        (int) Math.max(1, Math.min(Integer.MAX_VALUE, iso)));
            }
            return;
        }
        // With the Qualcomm priority key present, the exposure, select value 1 and priority
        // exposure are written; otherwise only the Meizu key.
        Object select = priority.invoke(qualcomm);
        if (select != null) {
            setTag.invoke(null, builder, CaptureRequest.SENSOR_EXPOSURE_TIME, nanos);
            setTag.invoke(null, builder, select, 1);
            setTag.invoke(null, builder, priorityExposure.invoke(qualcomm), nanos);
        } else {
            setTag.invoke(null, builder, snExposure.invoke(meizu), nanos);
        }
    }

    /**
     * totalMs is fixed when Ma starts, I8 swaps frames and burst, and R8 fills builder.
     */
    private static final class Exposure {
        final long totalMs;
        int frames;
        boolean burst;
        CaptureRequest.Builder builder;

        Exposure(long totalMs, int frames) {
            this.totalMs = totalMs;
            this.frames = frames;
        }
    }
}
