/*
 * Reconfigures a camera app's colour and capture pipeline at run time by hooking its methods
 * through a SignalHooks.Installer, driven by values in a SharedPreferences store. install
 * registers a preference listener and then five hook groups, each in its own try block so that a
 * group which fails to resolve leaves the others in place. The hooks read the settings on every
 * call rather than caching them, so a change takes effect on the next call. The listener only
 * resynchronises the wide-gamut flags and re-arms the one-shot log flags. Capture requests are
 * rewritten inside CaptureRequest.Builder.build, JPEG quality is written into task data before
 * processing, and the chroma of NV21 buffers is scaled in place before the watermark step.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.ColorSpace;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.os.Bundle;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Meizu Camera color and capture pipeline hooks.
 */
final class CameraColorPipelineHooks {
    private final SharedPreferences settings;
    private final BiConsumer<String, Throwable> log;
    /**
     * Kept in a field so it stays strongly reachable, because SharedPreferences does not hold
     * strong references to registered listeners; it forwards only the changed key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (prefs, key) -> onSettingsChanged(key);
    /**
     * Static boolean field C7 of DeviceHelper, read and written with a null receiver;
     * syncWideGamut writes it together with eglWideGamut so both always carry the same target
     * value.
     */
    private Field deviceWideGamutField;
    /**
     * AtomicBoolean instance read once from EGLUtils; it stays null if that lookup fails, and
     * syncWideGamut then skips it.
     */
    private AtomicBoolean eglWideGamut;
    /**
     * Static helpers from CameraKeyExKt, invoked with a null receiver; when null, setVendorTag and
     * the read helpers fall back to builder.set and builder.get.
     */
    private Method setTag;
    private Method getTag;
    /**
     * Vendor keys obtained from MeizuTag getters; each stays null if its getter cannot be
     * resolved, and every writer and reader skips a null key.
     */
    private CaptureRequest.Key<Integer> hdrEnableKey;
    private CaptureRequest.Key<Integer> hdrCustomTriggerKey;
    private CaptureRequest.Key<Integer> mfnrEnableKey;
    private CaptureRequest.Key<Integer> actionShotKey;
    private CaptureRequest.Key<Integer> superZoomKey;
    private CaptureRequest.Key<Integer> superZoomTypeKey;
    /**
     * The three LTM keys and the saturation key are built by name rather than fetched, so they
     * exist even if the app never defines them.
     */
    private CaptureRequest.Key<Float> ltmDarkBoostKey;
    private CaptureRequest.Key<Float> ltmDynamicContrastKey;
    private CaptureRequest.Key<Float> ltmBrightSuppressKey;
    private CaptureRequest.Key<Integer> qcomSaturationKey;
    /**
     * Value passed for the super-zoom type tag when super zoom is off; if it is null, the type tag
     * is left as the app set it.
     */
    private Integer superZoomTypeNone;
    private Field paramJpegQualityField;
    private Method taskGetParamData;
    private Method watermarkEffectGetYuvData;
    /**
     * C7 as the app itself set it, before any override; the true default is never used, because
     * syncWideGamut returns early until wideGamutResolved is set after the first real read.
     */
    private volatile boolean originalWideGamut = true;
    private volatile boolean wideGamutResolved;
    /**
     * One-shot log guards: each is set when its feature first logs, and onSettingsChanged clears
     * it for the related keys so that the next application is logged again with its new values.
     */
    private volatile boolean ltmLogged;
    private volatile boolean pipelineLogged;
    private volatile boolean qualityLogged;
    private volatile boolean saturationLogged;
    private volatile boolean shadowDesatLogged;
    /**
     * Last built shadow table and the strength it was built for; -1 together with a null table
     * means nothing has been built yet.
     */
    private volatile int[] cachedShadowLut;
    private volatile int cachedShadowStrength = -1;

    private static final String QCOM_SATURATION_TAG =
            "org.codeaurora.qcamera3.saturation.use_saturation";

    private static final String LTM_DARK_BOOST_TAG =
            "org.quic.camera.ltmDynamicContrast.ltmDarkBoostStrength";
    private static final String LTM_DYNAMIC_CONTRAST_TAG =
            "org.quic.camera.ltmDynamicContrast.ltmDynamicContrastStrength";
    private static final String LTM_BRIGHT_SUPPRESS_TAG =
            "org.quic.camera.ltmDynamicContrast.ltmBrightSupressStrength";

    CameraColorPipelineHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
    }

    /**
     * Values of the action-shot vendor tag and of the int argument of a8; both the a8 hook and
     * applyRequestOverrides compare against them.
     */
    private static final int SNAP_MODE_OFF = 0;
    private static final int SNAP_MODE_ACTION_SHOT = 1;
    private static final int SNAP_MODE_RAW_MFNR = 2;

    /** Shadow desaturation ramps: fully colourful from this luma up. */
    private static final int SHADOW_DESAT_LUMA_KNEE = 108;

    /**
     * Order matters: the listener is registered first, and installWideGamutAndIcc marks the
     * wide-gamut state resolved, after which listener callbacks actually write the flags. Each
     * group catches only reflection and linkage errors and logs them.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize) {
        try {
            // A failure here is only logged; the hooks still work because they read the settings
            // per call, but wide-gamut flags would then follow only the hooked methods, not live
            // setting changes.
            settings.registerOnSharedPreferenceChangeListener(listener);
        } catch (RuntimeException error) {
            log.accept("Cannot observe camera pipeline settings", error);
        }
        try {
            installWideGamutAndIcc(loader, installer, deoptimize);
        } catch (ReflectiveOperationException | LinkageError error) {
            log.accept("Cannot install camera color space/ICC hooks", error);
        }
        try {
            installSessionColorSpace(loader, installer);
        } catch (ReflectiveOperationException | LinkageError error) {
            log.accept("Cannot install camera session color space hooks", error);
        }
        try {
            installHalPipelineControls(loader, installer, deoptimize);
        } catch (ReflectiveOperationException | LinkageError error) {
            log.accept("Cannot install camera HAL pipeline/LTM hooks", error);
        }
        try {
            installJpegQualityOverride(loader, installer, deoptimize);
        } catch (ReflectiveOperationException | LinkageError error) {
            log.accept("Cannot install camera JPEG quality hook", error);
        }
        try {
            installShadowDesaturate(loader, installer, deoptimize);
        } catch (ReflectiveOperationException | LinkageError error) {
            log.accept("Cannot install camera shadow desaturation hook", error);
        }
    }

    /**
     * Mode values as used below: 1 turns the P3 flag off and requests an sRGB session, 2 only
     * turns the flag off, 3 keeps the flag and requests a Display P3 session, and 0 or anything
     * else changes nothing.
     */
    private int colorSpaceMode() {
        try {
            return settings.getInt("camera_color_space_mode", 0);
        } catch (RuntimeException error) {
            return 0;
        }
    }

    /** Modes 1 and 2 turn off the Meizu wide-gamut (P3) flag. */
    private boolean disableMeizuP3() {
        // Unlike the session hook, mode 3 does not count here, so a Display P3 session keeps the
        // app's wide-gamut flag.
        int mode = colorSpaceMode();
        return mode == 1 || mode == 2;
    }

    private boolean disableHdrFusion() {
        return getBool("camera_disable_hdr_fusion");
    }

    private boolean disableRawMfnr() {
        return getBool("camera_disable_raw_mfnr");
    }

    private boolean disableActionShot() {
        return getBool("camera_disable_action_shot");
    }

    private boolean disableQcomMfnr() {
        return getBool("camera_disable_qcom_mfnr");
    }

    private boolean disableSuperZoom() {
        return getBool("camera_disable_super_zoom");
    }

    /**
     * 0 means leave the request's mode untouched; a selection n greater than 0 is written as
     * standard mode n - 1, so selection 1 writes mode 0.
     */
    private int noiseReductionSelection() {
        return getInt("camera_noise_reduction_mode", 0);
    }

    private int edgeModeSelection() {
        return getInt("camera_edge_mode", 0);
    }

    private boolean ltmDarkBoostEnabled() {
        return getBool("camera_ltm_dark_boost_enabled");
    }

    private int ltmDarkBoostValue() {
        // The stored value (default 30) passes through ModuleSettings.cameraLtmStrength, and the
        // int result becomes a float when it is written to the request.
        return ModuleSettings.cameraLtmStrength(
                getInt("camera_ltm_dark_boost", 30));
    }

    private boolean ltmDynamicContrastEnabled() {
        return getBool("camera_ltm_dynamic_contrast_enabled");
    }

    private int ltmDynamicContrastValue() {
        return ModuleSettings.cameraLtmStrength(
                getInt("camera_ltm_dynamic_contrast", -30));
    }

    private boolean ltmBrightSuppressEnabled() {
        return getBool("camera_ltm_bright_suppress_enabled");
    }

    private int ltmBrightSuppressValue() {
        return ModuleSettings.cameraLtmStrength(
                getInt("camera_ltm_bright_suppress", 0));
    }

    private boolean customJpegQualityEnabled() {
        return getBool("camera_jpeg_quality_enabled");
    }

    private int customJpegQuality() {
        // Default 98 when unset, passed through ModuleSettings.cameraJpegQuality before being
        // written into ParamData.
        return ModuleSettings.cameraJpegQuality(
                getInt("camera_jpeg_quality", 98));
    }

    private boolean shadowDesaturateEnabled() {
        return getBool("camera_shadow_desaturate_enabled");
    }

    private int shadowDesaturateStrength() {
        // Default 35; the result is treated as a percentage by shadowDesatLut, where 0 leaves
        // chroma untouched and 100 fully neutralises it at black.
        return ModuleSettings.cameraShadowDesaturate(
                getInt("camera_shadow_desaturate", 35));
    }

    private boolean qcomSaturationEnabled() {
        return getBool("camera_qcom_saturation_enabled");
    }

    private int qcomSaturationValue() {
        return ModuleSettings.cameraQcomSaturation(
                getInt("camera_qcom_saturation", 4));
    }

    /**
     * Any RuntimeException from the store, such as a value saved under another type, reads as
     * false, so a broken setting turns its feature off rather than failing the hook.
     */
    private boolean getBool(String key) {
        try {
            return settings.getBoolean(key, false);
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Same fallback rule as getBool: any RuntimeException yields the caller's default.
     */
    private int getInt(String key, int fallback) {
        try {
            return settings.getInt(key, fallback);
        } catch (RuntimeException error) {
            return fallback;
        }
    }

    /**
     * A null key is treated as "everything changed" and re-runs every branch; SharedPreferences
     * delivers null after clear() on newer Android versions.
     */
    private void onSettingsChanged(String key) {
        if (key == null || "camera_color_space_mode".equals(key)) {
            syncWideGamut();
        }
        if (key == null
                || "camera_ltm_dark_boost_enabled".equals(key)
                || "camera_ltm_dark_boost".equals(key)
                || "camera_ltm_dynamic_contrast_enabled".equals(key)
                || "camera_ltm_dynamic_contrast".equals(key)
                || "camera_ltm_bright_suppress_enabled".equals(key)
                || "camera_ltm_bright_suppress".equals(key)) {
            ltmLogged = false;
        }
        if (key == null
                || "camera_disable_hdr_fusion".equals(key)
                || "camera_disable_raw_mfnr".equals(key)
                || "camera_disable_action_shot".equals(key)
                || "camera_disable_qcom_mfnr".equals(key)
                || "camera_disable_super_zoom".equals(key)
                || "camera_noise_reduction_mode".equals(key)
                || "camera_edge_mode".equals(key)) {
            pipelineLogged = false;
        }
        if (key == null
                || "camera_jpeg_quality_enabled".equals(key)
                || "camera_jpeg_quality".equals(key)) {
            qualityLogged = false;
        }
        if (key == null
                || "camera_qcom_saturation_enabled".equals(key)
                || "camera_qcom_saturation".equals(key)) {
            saturationLogged = false;
        }
        if (key == null
                || "camera_shadow_desaturate_enabled".equals(key)
                || "camera_shadow_desaturate".equals(key)) {
            shadowDesatLogged = false;
        }
    }

    /**
     * The target is true only when the app's own value was true and the mode does not disable P3.
     * For example, original true with mode 2 writes false, and switching back to mode 0 restores
     * true. An original false is never raised to true.
     */
    private void syncWideGamut() {
        if (!wideGamutResolved) {
            return;
        }
        boolean target = !disableMeizuP3() && originalWideGamut;
        try {
            if (deviceWideGamutField != null) {
                deviceWideGamutField.setBoolean(null, target);
            }
            if (eglWideGamut != null) {
                eglWideGamut.set(target);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot synchronize camera wide gamut flag", error);
        }
    }

    private void installWideGamutAndIcc(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> deviceHelper = loader.loadClass("com.meizu.media.camera.util.DeviceHelper");
        // C7 is resolved first and is mandatory: if it is missing, the whole group, including the
        // onCreate and B hooks, is skipped.
        deviceWideGamutField = deviceHelper.getDeclaredField("C7");
        deviceWideGamutField.setAccessible(true);
        // The EGLUtils flag is optional; failing to resolve it is logged and the remaining hooks
        // in this group still install.
        try {
            Field eglField = loader.loadClass("com.meizu.camera.effectlib.utils.EGLUtils")
                    .getDeclaredField("deviceSupportWideGamut");
            eglField.setAccessible(true);
            eglWideGamut = (AtomicBoolean) eglField.get(null);
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot resolve camera EGLUtils wide gamut flag", error);
        }
        // Reads C7 now and applies the current mode immediately, rather than waiting for the first
        // hooked call.
        originalWideGamut = deviceWideGamutField.getBoolean(null);
        wideGamutResolved = true;
        syncWideGamut();

        // Looking the method up before hooking makes a missing method throw and abort the group
        // before any hook is registered.
        Method initDevice = deviceHelper.getDeclaredMethod("e");
        // After the original e returns, C7 is read again and taken as the new original, then the
        // override is reapplied and the resulting pair of values is logged.
        installer.hook(deviceHelper.getName(), "e", chain -> {
            Object result = chain.proceed();
            try {
                originalWideGamut = deviceWideGamutField.getBoolean(null);
                wideGamutResolved = true;
                syncWideGamut();
                log.accept("Camera color space init: mode=" + colorSpaceMode()
                        + ", originalC7=" + originalWideGamut
                        + ", appliedC7=" + deviceWideGamutField.getBoolean(null), null);
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot update DeviceHelper.C7 after init", error);
            }
            return result;
        });
        deoptimize.accept(initDevice);

        Class<?> baseActivity = loader.loadClass("com.meizu.media.camera.a");
        Method baseOnCreate = baseActivity.getDeclaredMethod("onCreate", Bundle.class);
        // The flags are synced before the original onCreate runs, so code inside it sees the
        // current mode. After it returns, the window colour mode is reset to default when P3 is
        // disabled; a missing window is skipped.
        installer.hook(baseActivity.getName(), "onCreate", chain -> {
            syncWideGamut();
            Object result = chain.proceed();
            if (disableMeizuP3() && chain.getThisObject() instanceof Activity) {
                Activity activity = (Activity) chain.getThisObject();
                if (activity.getWindow() != null) {
                    activity.getWindow().setColorMode(0); // ActivityInfo.COLOR_MODE_DEFAULT
                }
            }
            return result;
        }, Bundle.class);
        deoptimize.accept(baseOnCreate);

        Class<?> exifStream = loader.loadClass("t4.e");
        Method setWriteIcc = exifStream.getDeclaredMethod("B", boolean.class);
        // When P3 is disabled, the single boolean argument is replaced with false; otherwise the
        // call runs with its own argument.
        installer.hook(exifStream.getName(), "B", chain -> {
            if (disableMeizuP3()) {
                return chain.proceed(new Object[]{Boolean.FALSE});
            }
            return chain.proceed();
        }, boolean.class);
        deoptimize.accept(setWriteIcc);

        // d0 is only deoptimised, not hooked; a lookup failure is logged and does not undo the
        // hooks above.
        try {
            Class<?> exifInterface = loader.loadClass("t4.c");
            deoptimize.accept(exifInterface.getDeclaredMethod("d0",
                    byte[].class, OutputStream.class, boolean.class, boolean.class));
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot deoptimize t4.c.d0", error);
        }
        log.accept("Camera color space/ICC hooks registered", null);
    }

    private void installSessionColorSpace(ClassLoader loader, SignalHooks.Installer installer)
            throws ReflectiveOperationException {
        // SessionConfiguration.setColorSpace and clearColorSpace exist only from API 34, so older
        // devices get no session hook at all.
        if (Build.VERSION.SDK_INT < 34) {
            return;
        }
        // Optional: when CameraModeType.D cannot be found, isVideoMode always reports false.
        Method isVideoModeMethod = null;
        try {
            Class<?> modeTypeHelper = loader.loadClass("com.meizu.media.camera.mode.CameraModeType");
            isVideoModeMethod = modeTypeHelper.getDeclaredMethod("D");
            isVideoModeMethod.setAccessible(true);
        } catch (ReflectiveOperationException discarded) {
            // Best-effort detection only; without it only the high-speed and SDR checks apply.
        }
        final Method videoModeCheck = isVideoModeMethod;
        Class<?> deviceImpl = loader.loadClass("android.hardware.camera2.impl.CameraDeviceImpl");
        // The result is discarded; the lookup only makes a missing method throw before the hook is
        // installed.
        deviceImpl.getDeclaredMethod("createCaptureSession", SessionConfiguration.class);
        // Mode 1 maps to SRGB and mode 3 to DISPLAY_P3; any other mode, a null config or a session
        // with a non-standard dynamic range proceeds unchanged.
        installer.hook(deviceImpl.getName(), "createCaptureSession", chain -> {
            SessionConfiguration config = (SessionConfiguration) chain.getArg(0);
            int mode = colorSpaceMode();
            ColorSpace.Named target = null;
            if (mode == 1) {
                target = ColorSpace.Named.SRGB;
            } else if (mode == 3) {
                target = ColorSpace.Named.DISPLAY_P3;
            }
            if (config != null && target != null && isStandardDynamicRangeSession(config)) {
                // High-speed sessions and video mode keep the default colour space.
                if (config.getSessionType() == SessionConfiguration.SESSION_HIGH_SPEED
                        || isVideoMode(videoModeCheck)) {
                    log.accept("Camera session color space skipped for video/high-speed session: sessionType="
                            + config.getSessionType(), null);
                    return chain.proceed();
                }
                // If setColorSpace throws, the session is created exactly as requested, without a
                // retry.
                boolean applied = false;
                try {
                    config.setColorSpace(target);
                    applied = true;
                    log.accept("Camera session color space applied: target=" + target.name()
                            + ", sessionType=" + config.getSessionType()
                            + ", outputs=" + config.getOutputConfigurations().size(), null);
                } catch (RuntimeException error) {
                    log.accept("Cannot set camera session color space " + target.name(), error);
                }
                if (!applied) {
                    return chain.proceed();
                }
                // If the device rejects the session with the colour space set, the colour space is
                // cleared and the same chain is proceeded a second time, so one hooked call can
                // reach the original twice.
                try {
                    return chain.proceed();
                } catch (IllegalArgumentException | CameraAccessException error) {
                    // The session was rejected with this colour space: clear it
                    // and retry with the default session.
                    log.accept("Camera session rejected color space " + target.name()
                            + ", falling back to default", error);
                    try {
                        config.clearColorSpace();
                    } catch (RuntimeException ignored) {
                        // Already cleared / unsupported.
                    }
                    return chain.proceed();
                }
            }
            return chain.proceed();
        }, SessionConfiguration.class);
        log.accept("Camera session color space hooks registered", null);
    }

    /**
     * D is called as a static method; anything other than Boolean.TRUE, including a thrown error,
     * counts as not video.
     */
    private static boolean isVideoMode(Method isVideoModeMethod) {
        if (isVideoModeMethod == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(isVideoModeMethod.invoke(null));
        } catch (Throwable error) {
            return false;
        }
    }

    private static boolean isStandardDynamicRangeSession(SessionConfiguration config) {
        // Below API 33 OutputConfiguration has no dynamic-range profile, so every session counts
        // as standard.
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        List<OutputConfiguration> outputs = config.getOutputConfigurations();
        if (outputs == null) {
            return true;
        }
        // A single non-null output with a profile other than STANDARD, such as HLG10, marks the
        // session as HDR so that it keeps its default colour space; null outputs are ignored.
        for (OutputConfiguration output : outputs) {
            if (output != null && output.getDynamicRangeProfile() != DynamicRangeProfiles.STANDARD) {
                return false;
            }
        }
        return true;
    }

    private void installHalPipelineControls(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> keyEx = loader.loadClass("com.meizu.media.camera.util.CameraKeyExKt");
        // These two lookups are mandatory: if either is missing, the group aborts before any key,
        // selector hook or build hook is installed.
        setTag = keyEx.getDeclaredMethod("setIgnoreExc",
                CaptureRequest.Builder.class, CaptureRequest.Key.class, Object.class);
        getTag = keyEx.getDeclaredMethod("getIgnoreExc",
                CaptureRequest.Builder.class, CaptureRequest.Key.class);

        Class<?> meizuTagClass = loader.loadClass("com.meizu.camera.customtag.MeizuTag");
        // MeizuTag is used as a singleton through its public INSTANCE field, and its public
        // getters return the key objects.
        Object meizuTag = meizuTagClass.getField("INSTANCE").get(null);
        hdrEnableKey = resolveKey(meizuTagClass, meizuTag, "getHdr_enable_request");
        hdrCustomTriggerKey = resolveKey(meizuTagClass, meizuTag, "getHdr_custom_trigger_request");
        mfnrEnableKey = resolveKey(meizuTagClass, meizuTag, "getMfnr_enable_request");
        actionShotKey = resolveKey(meizuTagClass, meizuTag, "getAction_shot_enable_request");
        superZoomKey = resolveKey(meizuTagClass, meizuTag, "getSuper_zoom_enable_request");
        superZoomTypeKey = resolveKey(meizuTagClass, meizuTag, "getSuper_zoom_type_request");
        ltmDarkBoostKey = createKey(LTM_DARK_BOOST_TAG, Float.class);
        ltmDynamicContrastKey = createKey(LTM_DYNAMIC_CONTRAST_TAG, Float.class);
        ltmBrightSuppressKey = createKey(LTM_BRIGHT_SUPPRESS_TAG, Float.class);
        qcomSaturationKey = createKey(QCOM_SATURATION_TAG, Integer.class);
        // Only missing LTM keys are logged; a missing saturation key silently disables the
        // saturation override.
        if (ltmDarkBoostKey == null || ltmDynamicContrastKey == null
                || ltmBrightSuppressKey == null) {
            log.accept("Cannot construct Qualcomm LTM CaptureRequest keys: dark="
                    + (ltmDarkBoostKey != null)
                    + ", contrast=" + (ltmDynamicContrastKey != null)
                    + ", bright=" + (ltmBrightSuppressKey != null), null);
        }
        // NONE is read from the object returned by getType; on failure superZoomTypeNone stays
        // null and only the super-zoom enable tag is cleared.
        try {
            Class<?> srTypeKt = loader.loadClass("com.meizu.media.camera.util.SuperZoomTypeKt");
            Object srTypeObj = srTypeKt.getDeclaredMethod("getType").invoke(null);
            if (srTypeObj != null) {
                superZoomTypeNone = (Integer) srTypeObj.getClass().getDeclaredMethod("getNONE")
                        .invoke(srTypeObj);
            }
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot resolve SuperZoomType.NONE", error);
        }

        try {
            Class<?> zoomUtil = loader.loadClass("com.meizu.media.camera.util.CaptureZoomUtil");
            // All three methods are looked up before any is hooked, so a missing one leaves all
            // three unhooked.
            Method rawMfnr = zoomUtil.getDeclaredMethod("isRawMfnrSupported", int.class, int.class);
            Method actionShot = zoomUtil.getDeclaredMethod("isAutoActionShotSupported", int.class, int.class);
            Method triggerSr = zoomUtil.getDeclaredMethod("isCurrentZoomNeedTriggerSr", int.class, int.class);
            // When the setting is on, the original selector is skipped and false is returned for
            // any zoom arguments; otherwise it runs as normal.
            installer.hook(zoomUtil.getName(), "isRawMfnrSupported", chain -> {
                if (disableRawMfnr()) return false;
                return chain.proceed();
            }, int.class, int.class);
            installer.hook(zoomUtil.getName(), "isAutoActionShotSupported", chain -> {
                if (disableActionShot()) return false;
                return chain.proceed();
            }, int.class, int.class);
            installer.hook(zoomUtil.getName(), "isCurrentZoomNeedTriggerSr", chain -> {
                if (disableSuperZoom()) return false;
                return chain.proceed();
            }, int.class, int.class);
            deoptimize.accept(rawMfnr);
            deoptimize.accept(actionShot);
            deoptimize.accept(triggerSr);
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot hook CaptureZoomUtil branch selectors", error);
        }

        Class<?> controller = null;
        try {
            controller = loader.loadClass("com.meizu.media.camera.camcontroller.i0");
            Class<?> algoType = loader.loadClass("com.meizu.media.camera.hdr.DfsAlgoType");
            Method applyEvList = controller.getDeclaredMethod("q8",
                    CaptureRequest.Builder.class, algoType);
            // Argument 1 is matched by enum constant name; a null or non-enum argument becomes an
            // empty name and always proceeds. A matching disabled algorithm returns false without
            // running the original.
            installer.hook(controller.getName(), "q8", chain -> {
                Object arg = chain.getArg(1);
                String name = arg instanceof Enum ? ((Enum<?>) arg).name() : "";
                if ("DFS_AT_HDR".equals(name) && disableHdrFusion()) return false;
                if ("DFS_AT_MFNR".equals(name) && disableRawMfnr()) return false;
                if (("DFS_AT_SR".equals(name) || "DFS_AT_HDSR".equals(name)) && disableSuperZoom()) {
                    return false;
                }
                return chain.proceed();
            }, CaptureRequest.Builder.class, algoType);
            deoptimize.accept(applyEvList);

            Method applyActionShot = controller.getDeclaredMethod("a8",
                    CaptureRequest.Builder.class, int.class);
            // A disabled action-shot or RAW MFNR mode is replaced with SNAP_MODE_OFF while keeping
            // the builder argument; other modes, and enabled ones, pass through unchanged.
            installer.hook(controller.getName(), "a8", chain -> {
                int snapMode = (Integer) chain.getArg(1);
                if (snapMode == SNAP_MODE_ACTION_SHOT && disableActionShot()) {
                    return chain.proceed(new Object[]{chain.getArg(0), SNAP_MODE_OFF});
                }
                if (snapMode == SNAP_MODE_RAW_MFNR && disableRawMfnr()) {
                    return chain.proceed(new Object[]{chain.getArg(0), SNAP_MODE_OFF});
                }
                return chain.proceed();
            }, CaptureRequest.Builder.class, int.class);
            deoptimize.accept(applyActionShot);
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot hook i0.q8 / i0.a8 pipeline selectors", error);
            // Clearing controller skips the optional deoptimisation below; any hook registered
            // before the failing lookup stays installed.
            controller = null;
        }

        if (controller != null) {
            try {
                // P8 and C8 are only deoptimised, never hooked; failure here is ignored.
                Method pipelineBinding = controller.getDeclaredMethod("P8",
                        CaptureRequest.Builder.class, boolean.class, boolean.class, boolean.class);
                deoptimize.accept(pipelineBinding);
                Class<?> hdrMode = loader.loadClass(
                        "com.meizu.media.camera.camcontroller.CameraController$HdrMode");
                Method scene = controller.getDeclaredMethod("C8",
                        CaptureRequest.Builder.class, hdrMode);
                deoptimize.accept(scene);
            } catch (ReflectiveOperationException ignored) {
                // Optional deoptimization only; the q8/a8 and request overrides still apply.
            }
        }

        // Runs before the original build, so the request it produces already carries the
        // overrides; this applies to every build call the installer reaches, whatever the capture
        // intent.
        installer.hook(CaptureRequest.Builder.class.getName(), "build", chain -> {
            CaptureRequest.Builder builder = (CaptureRequest.Builder) chain.getThisObject();
            if (builder != null) {
                applyRequestOverrides(builder);
            }
            return chain.proceed();
        });

        log.accept("Camera HAL pipeline and LTM hooks registered", null);
    }

    /**
     * Three independent sections: pipeline overrides only for still-capture and zero-shutter-lag
     * requests, then LTM and saturation for every request. Each setting is read anew on each call.
     */
    private void applyRequestOverrides(CaptureRequest.Builder builder) {
        boolean noHdr = disableHdrFusion();
        boolean noRawMfnr = disableRawMfnr();
        boolean noAction = disableActionShot();
        boolean noQcomMfnr = disableQcomMfnr();
        boolean noSr = disableSuperZoom();
        int nrSelection = noiseReductionSelection();
        int edgeSelection = edgeModeSelection();
        // The capture intent is read only when some pipeline override is active, so with every
        // option off a request is never inspected.
        boolean hasStillOverride = noHdr || noRawMfnr || noAction || noQcomMfnr || noSr
                || nrSelection > 0 || edgeSelection > 0;
        if (hasStillOverride) {
            Integer intent = null;
            try {
                intent = builder.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            } catch (RuntimeException ignored) {
                // Vendor accessor corner case; avoid interfering with the normal camera path.
            }
            // A missing or unreadable intent counts as not still, so preview and video requests
            // keep their pipeline tags.
            boolean isStill = intent != null
                    && (intent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
                    || intent == CaptureRequest.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG);
            if (isStill) {
                if (noHdr) {
                    setVendorTag(builder, hdrEnableKey, 0);
                    setVendorTag(builder, hdrCustomTriggerKey, 0);
                }
                if (noQcomMfnr) {
                    setVendorTag(builder, mfnrEnableKey, 0);
                }
                // The snap tag is cleared only when it currently holds a disabled mode: with only
                // action shot disabled, a current value of SNAP_MODE_RAW_MFNR is left alone; a
                // missing tag is never written.
                if (noAction || noRawMfnr) {
                    Integer currentSnap = readIntTag(builder, actionShotKey);
                    if (currentSnap != null
                            && ((currentSnap == SNAP_MODE_ACTION_SHOT && noAction)
                            || (currentSnap == SNAP_MODE_RAW_MFNR && noRawMfnr))) {
                        setVendorTag(builder, actionShotKey, SNAP_MODE_OFF);
                    }
                }
                if (noSr) {
                    setVendorTag(builder, superZoomKey, 0);
                    if (superZoomTypeNone != null) {
                        setVendorTag(builder, superZoomTypeKey, superZoomTypeNone);
                    }
                }
                // Selection 2 writes NOISE_REDUCTION_MODE 1; the log below prints -1 for an
                // untouched mode.
                if (nrSelection > 0) {
                    try {
                        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, nrSelection - 1);
                    } catch (RuntimeException ignored) {
                        // Optional standard tag rejected by the vendor implementation.
                    }
                }
                if (edgeSelection > 0) {
                    try {
                        builder.set(CaptureRequest.EDGE_MODE, edgeSelection - 1);
                    } catch (RuntimeException ignored) {
                        // Optional standard tag rejected by the vendor implementation.
                    }
                }
                if (!pipelineLogged) {
                    pipelineLogged = true;
                    log.accept("Camera HAL pipeline overrides applied: hdrOff=" + noHdr
                            + ", rawMfnrOff=" + noRawMfnr
                            + ", actionShotOff=" + noAction
                            + ", qcomMfnrOff=" + noQcomMfnr
                            + ", superZoomOff=" + noSr
                            + ", nr=" + (nrSelection > 0 ? nrSelection - 1 : -1)
                            + ", edge=" + (edgeSelection > 0 ? edgeSelection - 1 : -1),
                            null);
                }
            }
        }
        boolean darkOn = ltmDarkBoostEnabled();
        boolean contrastOn = ltmDynamicContrastEnabled();
        boolean brightOn = ltmBrightSuppressEnabled();
        // If any LTM option is on, all three keys are written and the disabled ones get 0f. For
        // example, dark boost on at 30 with contrast off writes dark 30.0 and contrast 0.0.
        if (darkOn || contrastOn || brightOn) {
            float darkVal = darkOn ? ltmDarkBoostValue() : 0f;
            float contrastVal = contrastOn ? ltmDynamicContrastValue() : 0f;
            float brightVal = brightOn ? ltmBrightSuppressValue() : 0f;
            setVendorTag(builder, ltmDarkBoostKey, darkVal);
            setVendorTag(builder, ltmDynamicContrastKey, contrastVal);
            setVendorTag(builder, ltmBrightSuppressKey, brightVal);
            if (!ltmLogged) {
                ltmLogged = true;
                // Reads the values back through the same accessor so the log shows what the
                // builder actually holds; null means the key is missing or was not stored as a
                // Float.
                Float rbDark = readFloatTag(builder, ltmDarkBoostKey);
                Float rbContrast = readFloatTag(builder, ltmDynamicContrastKey);
                Float rbBright = readFloatTag(builder, ltmBrightSuppressKey);
                log.accept("Camera LTM overrides applied: dark=" + darkVal
                        + " (rb=" + rbDark + ")"
                        + ", contrast=" + contrastVal
                        + " (rb=" + rbContrast + ")"
                        + ", bright=" + brightVal
                        + " (rb=" + rbBright + ")", null);
            }
        }
        // Unlike LTM, the saturation key is written only while its own option is on; turning it
        // off leaves the request untouched.
        if (qcomSaturationEnabled() && qcomSaturationKey != null) {
            int sat = qcomSaturationValue();
            setVendorTag(builder, qcomSaturationKey, sat);
            if (!saturationLogged) {
                saturationLogged = true;
                log.accept("Camera Qualcomm saturation applied: " + sat, null);
            }
        }
    }

    /**
     * Returns null for a null key, a value of another type or any error, so callers treat every
     * failure as "tag not set".
     */
    private Integer readIntTag(CaptureRequest.Builder builder, CaptureRequest.Key<Integer> key) {
        if (key == null) {
            return null;
        }
        try {
            Object val = getTag != null ? getTag.invoke(null, builder, key) : builder.get(key);
            return val instanceof Integer ? (Integer) val : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Float readFloatTag(CaptureRequest.Builder builder, CaptureRequest.Key<Float> key) {
        if (key == null) {
            return null;
        }
        try {
            Object val = getTag != null ? getTag.invoke(null, builder, key) : builder.get(key);
            return val instanceof Float ? (Float) val : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * ParamData.mJpegQuality must be a public field, and getParamData must be declared on Task;
     * either missing aborts this group.
     */
    private void installJpegQualityOverride(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        paramJpegQualityField = loader.loadClass("com.meizu.media.camera.data.ParamData")
                .getField("mJpegQuality");
        Class<?> taskClass = loader.loadClass("com.meizu.media.camera.process.Task");
        taskGetParamData = taskClass.getDeclaredMethod("getParamData");
        Class<?> engineClass = loader.loadClass("com.meizu.media.camera.process.ProcessTaskEngine");
        Method handleTask = engineClass.getDeclaredMethod("handleTaskExecute", taskClass);
        // Before each task runs, the configured quality is written into its ParamData, so the
        // original method reads the new value. A null task or ParamData is skipped, and errors are
        // logged on every occurrence, not once.
        installer.hook(engineClass.getName(), "handleTaskExecute", chain -> {
            if (customJpegQualityEnabled()) {
                try {
                    Object task = chain.getArg(0);
                    Object paramData = task == null ? null : taskGetParamData.invoke(task);
                    if (paramData != null) {
                        int quality = customJpegQuality();
                        paramJpegQualityField.setInt(paramData, quality);
                        if (!qualityLogged) {
                            qualityLogged = true;
                            log.accept("Camera JPEG quality override applied: " + quality, null);
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot override camera JPEG quality", error);
                }
            }
            return chain.proceed();
        }, taskClass);
        deoptimize.accept(handleTask);
        log.accept("Camera JPEG quality hook registered", null);
    }

    private void installShadowDesaturate(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> watermarkMgr = loader.loadClass(
                "com.meizu.media.camera.process.watermark.YuvWatermarkProcessMgr");
        Class<?> paramDataClass = loader.loadClass("com.meizu.media.camera.data.ParamData");
        Class<?> watermarkPkgClass = loader.loadClass(
                "com.meizu.media.camera.process.watermark.WatermarkPackage");
        Class<?> effectDataClass = loader.loadClass(
                "com.meizu.media.photoalgorithm.AdaptiveWatermarkHelper$WatermarkEffectData");
        watermarkEffectGetYuvData = effectDataClass.getDeclaredMethod("getYuvData");

        Class<?>[] args = new Class<?>[] {
                paramDataClass, watermarkPkgClass, effectDataClass,
                int.class, int.class, boolean.class, boolean.class
        };
        Method doWatermark = watermarkMgr.getDeclaredMethod("doWatermarkIfNeed", args);
        // The hook reads arguments 2, 3 and 4 as the effect data, the width and the height,
        // matching the parameter order in args.
        installer.hook(watermarkMgr.getName(), "doWatermarkIfNeed", chain -> {
            // Desaturates the shadows of the YUV buffer in place before the watermark step runs.
            if (shadowDesaturateEnabled()) {
                try {
                    Object effectData = chain.getArg(2);
                    int width = (Integer) chain.getArg(3);
                    int height = (Integer) chain.getArg(4);
                    byte[] yuv = effectData == null ? null
                            : (byte[]) watermarkEffectGetYuvData.invoke(effectData);
                    // Frames with a missing buffer, or a width or height of 1 or less, are
                    // skipped; the original still runs.
                    if (yuv != null && width > 1 && height > 1) {
                        int strength = shadowDesaturateStrength();
                        long startNs = System.nanoTime();
                        // The byte array returned by getYuvData is modified in place before
                        // proceed, so the original call receives the changed pixels.
                        desaturateNv21Shadows(yuv, width, height, shadowDesatLut(strength));
                        if (!shadowDesatLogged) {
                            shadowDesatLogged = true;
                            long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
                            log.accept("Camera shadow desaturation applied: strength="
                                    + strength + "%, size=" + width + "x" + height
                                    + ", cost=" + elapsedMs + "ms", null);
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot apply camera shadow desaturation", error);
                }
            }
            return chain.proceed();
        }, args);
        deoptimize.accept(doWatermark);
        // Any method named doWatermarkIfNeed$default is also passed to deoptimize, in addition to
        // the hooked method.
        for (Method method : watermarkMgr.getDeclaredMethods()) {
            if ("doWatermarkIfNeed$default".equals(method.getName())) {
                deoptimize.accept(method);
            }
        }
        log.accept("Camera shadow desaturation hook registered", null);
    }

    /**
     * Builds (and caches) the luma -> chroma-scale table.
     *
     * <p>scale(Y) = 1 - s + s * smoothstep(Y / knee), where s = strength/100,
     * in 8.8 fixed point. From the knee up the scale is 256 (identity).
     */
    private int[] shadowDesatLut(int strengthPercent) {
        // Reuses the cached table only when the strength matches, so changing the setting rebuilds
        // it on the next frame.
        int[] lut = cachedShadowLut;
        if (lut != null && cachedShadowStrength == strengthPercent) {
            return lut;
        }
        int[] built = new int[256];
        // Worked values at strength 35 (s = 0.35): y=0 gives scale 0.65, so fixed = 166; y=54
        // gives t=0.5, shaped=0.5, scale 0.825, so fixed = 211; y≥108 gives 256. Strength 100
        // gives 0 at black.
        double s = strengthPercent / 100.0;
        for (int y = 0; y < 256; y++) {
            if (y >= SHADOW_DESAT_LUMA_KNEE) {
                built[y] = 256; // identity: highlights/midtones untouched
                continue;
            }
            double t = y / (double) SHADOW_DESAT_LUMA_KNEE; // 0..1 over shadows
            double shaped = t * t * (3.0 - 2.0 * t); // Hermite smoothstep (flat ends)
            double scale = (1.0 - s) + s * shaped;
            int fixed = (int) Math.round(256.0 * scale);
            // The clamp keeps entries in 0..256 even for strengths outside 0..100: strength 150 at
            // y=0 computes -128 and stores 0.
            built[y] = Math.max(0, Math.min(256, fixed));
        }
        // Both cache fields are written only after the whole table is built.
        cachedShadowLut = built;
        cachedShadowStrength = strengthPercent;
        return built;
    }

    /**
     * Desaturates an NV21 frame's chroma in the shadows, in place.
     *
     * <p>NV21 = full-res Y plane, then an interleaved VU plane at half
     * resolution (2x2 Y per chroma sample). Each 2x2 group is keyed by the mean
     * of its four luma samples. Each chroma sample is re-centred on 128
     * (neutral), scaled toward 0 by the LUT scale, then re-centred.
     */
    private static void desaturateNv21Shadows(byte[] yuv, int width, int height, int[] lut) {
        // The size check assumes the VU plane is height/2 rows of width bytes. For 4000x3000 it
        // needs 12,000,000 + 1,500 * 4,000 = 18,000,000 bytes; a shorter buffer leaves the frame
        // untouched. With an odd height, the last luma row is never read.
        int frameSize = width * height;
        int uvRows = height >> 1;
        int uvCols = width & ~1; // skip a trailing odd column if width is odd
        if (frameSize <= 0 || yuv.length < frameSize + uvRows * width) {
            return; // buffer too short for the Y plane plus the VU plane
        }
        for (int row = 0; row < uvRows; row++) {
            int yRow0 = (row << 1) * width;
            int yRow1 = yRow0 + width;
            // VU rows use the same stride as luma rows, so chroma row r starts r * width bytes
            // after the Y plane.
            int uvRow = frameSize + row * width;
            for (int col = 0; col < uvCols; col += 2) {
                // The 2x2 mean is floored by the shift and lies in 0..255, so it always indexes
                // the 256-entry table.
                int lumaAvg = ((yuv[yRow0 + col] & 0xFF)
                        + (yuv[yRow0 + col + 1] & 0xFF)
                        + (yuv[yRow1 + col] & 0xFF)
                        + (yuv[yRow1 + col + 1] & 0xFF)) >> 2;
                int scale = lut[lumaAvg];
                if (scale >= 256) {
                    continue; // bright enough: leave this pixel's colour untouched
                }
                int uvIdx = uvRow + col;
                // In NV21 the V byte comes first and the U byte follows at the next index.
                int vCentered = (yuv[uvIdx] & 0xFF) - 128;
                int uCentered = (yuv[uvIdx + 1] & 0xFF) - 128;
                // scale the magnitude so negative values round the same way as positive ones
                int vScaled = vCentered == 0 ? 0 : (vCentered > 0
                        ? (vCentered * scale + 128) >> 8
                        : -((-vCentered * scale + 128) >> 8));
                int uScaled = uCentered == 0 ? 0 : (uCentered > 0
                        ? (uCentered * scale + 128) >> 8
                        : -((-uCentered * scale + 128) >> 8));
                yuv[uvIdx] = (byte) (vScaled + 128);
                yuv[uvIdx + 1] = (byte) (uScaled + 128);
            }
        }
    }

    /**
     * Writes through setIgnoreExc when it was resolved, or else through builder.set; a null key
     * does nothing, and any failure, including errors thrown inside the helper, is swallowed.
     */
    private void setVendorTag(CaptureRequest.Builder builder, CaptureRequest.Key<?> key, Object value) {
        if (key == null) {
            return;
        }
        try {
            if (setTag != null) {
                setTag.invoke(null, builder, key, value);
            } else {
                @SuppressWarnings("unchecked")
                CaptureRequest.Key<Object> raw = (CaptureRequest.Key<Object>) key;
                builder.set(raw, value);
            }
        } catch (Throwable ignored) {
            // A vendor key may be absent on another ROM/device; never break the pipeline.
        }
    }

    /**
     * Calls a public no-argument getter on the given instance; the result is cast without a type
     * check, and null is returned when the getter is missing or fails.
     */
    private static <T> CaptureRequest.Key<T> resolveKey(Class<?> owner, Object instance, String getter) {
        try {
            return (CaptureRequest.Key<T>) owner.getMethod(getter).invoke(instance);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Builds a key from its name and value type through a public (String, Class) constructor of
     * CaptureRequest.Key; null is returned if that constructor cannot be found or called.
     */
    private static <T> CaptureRequest.Key<T> createKey(String name, Class<T> type) {
        try {
            Constructor<?> ctor = CaptureRequest.Key.class.getConstructor(String.class, Class.class);
            return (CaptureRequest.Key<T>) ctor.newInstance(name, type);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
