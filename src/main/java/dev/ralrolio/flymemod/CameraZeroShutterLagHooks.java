/*
 * Replaces the camera app's shutter-time fast thumbnail with a preview decoded from the processed
 * frame of the same capture, matched by the capture start time. A hook on the listener's
 * generateFastThumbnail stores a PendingPreview and returns without proceeding. A hook on
 * ProcessTaskEngine.handleTaskExecute later finds that entry for the task's capture and decodes a
 * downsampled, rotated, optionally mirrored and square-cropped bitmap from the task's Image or
 * NV21 data. It shows the bitmap and offers a thumbnail save Task to MediaTaskEngine. Two further
 * hooks order the saves: a latch registered per capture is counted down when that capture's
 * thumbnail ImageSaveTask finishes, and offering the capture's full save waits briefly on it.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** True-frame camera preview alignment for Flyme Camera. */
final class CameraZeroShutterLagHooks {
    /**
     * Entries older than this on the uptime clock are dropped by prunePendingPreviews, so a
     * capture whose processed frame never reaches handleTaskExecute stops holding its cloned
     * ParamData after eight seconds.
     */
    private static final long MAX_PENDING_AGE_MS = 8000L;
    /**
     * Checked after expired entries are pruned; exceeding it clears every pending entry at once
     * rather than evicting the oldest.
     */
    private static final int MAX_PENDING_ENTRIES = 12;
    /**
     * The decoders derive an integer step as the longest source edge divided by this value, so a
     * 4000 px edge gives step 3 and a 1333 px output edge, while any edge under 2160 px keeps step
     * 1 and can come out larger than 1080.
     */
    private static final int PREVIEW_MAX_EDGE_PX = 1080;
    /** Bounded wait for a capture's thumbnail save before its full save is queued. */
    private static final long THUMB_SAVE_WAIT_MS = 450L;

    /**
     * Read on every hook call through isEnabled, so changing the preference takes effect without
     * reinstalling anything.
     */
    private final SharedPreferences settings;
    /**
     * Receives a message and an optional Throwable; informational lines pass null.
     */
    private final BiConsumer<String, Throwable> log;
    /**
     * Bound to the main looper so runOnMain can post UI calls made from any other thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by ParamData.mCaptureStartTime; filled by the generateFastThumbnail hook and drained
     * with remove in publishAlignedPreviewIfPending, so each capture is published at most once.
     */
    private final ConcurrentHashMap<Long, PendingPreview> pendingPreviews = new ConcurrentHashMap<>();
    /** captureStartTime -> latch counted down when that capture's thumbnail save finishes. */
    private final ConcurrentHashMap<Long, CountDownLatch> inFlightThumbSaves = new ConcurrentHashMap<>();
    /**
     * One-shot flags that limit each informational log line to its first occurrence for this
     * instance.
     */
    private volatile boolean previewHookLogged;
    private volatile boolean previewPublishedLogged;
    private volatile boolean zslKeepLogged;

    /**
     * Public ParamData fields resolved by name in installPreviewAlignment; every hook reads them,
     * and they are all resolved before the first hook is registered.
     */
    private Field paramCaptureStartTimeField;
    private Field paramModeTypeField;
    private Field paramWidthField;
    private Field paramHeightField;
    private Field paramJpgRotationField;
    private Field paramIsFrontMirrorField;
    private Field paramIsFrontCameraField;
    private Field paramIsLivePhotoField;
    private Field paramIsSquareModeField;
    private Field paramIsVideoCaptureField;
    private Field paramNeedFastThumbnailField;
    private Field paramTitleField;
    private Field paramDataListField;
    /**
     * Either a ParamData clone-like method or Object.clone, as picked by resolveCloneMethod; null
     * only when neither can be found.
     */
    private Method paramCloneMethod;

    /**
     * The camera module is fetched through the listener at both shutter time and publish time
     * rather than cached, so publishing uses whatever module the listener holds at that moment.
     */
    private Method listenerGetCamModule;
    private Method moduleGetCommonUi;
    private Method moduleGetCameraId;
    private Method moduleGetPaused;
    private Method moduleGetOnMediaSavedListener;
    private Method moduleAnimateAfterShutter;
    private Method uiClearThumbnailCache;
    private Method uiSetNeedGetThumbnailFromData;
    private Method uiCreatePictureThumbnailFromPreview;
    private Method uiGetThumbnailMap;
    /**
     * Used only to compute the image path under which the published preview is also placed in the
     * UI thumbnail map.
     */
    private Method storageGetStorage;
    private Method storageGenerateImagePath;
    /**
     * Static method X of CameraUtil, invoked with the capture start time; its String result is
     * written as the title and passed to storageGenerateImagePath.
     */
    private Method cameraUtilFormatTitle;

    /**
     * Static Companion or INSTANCE field; its value is the receiver for mediaEngineGetInstance.
     */
    private Field mediaEngineCompanionField;
    private Method mediaEngineGetInstance;
    private Method mediaEngineOfferImageTask;
    /**
     * The eight-parameter Task constructor, matched by resolveTaskConstructor on parameter types
     * alone.
     */
    private Constructor<?> taskConstructor;
    private Method taskGetImage;
    private Method taskGetParamData;
    private Method taskIsThumbnailTask;
    /**
     * Optional: these three stay null when OfflinePostProc cannot be resolved, and
     * decodeHardwareBufferPreview then returns null.
     */
    private Field offlineCompanionField;
    private Method offlineGetInstance;
    private Method offlineGetBytesFromHb;
    /**
     * Static boolean read by isWideGamutEnabled; a failed lookup leaves it null, which reads as
     * false.
     */
    private Field deviceWideGamutField;

    /**
     * Only stores the collaborators; nothing is resolved until install runs.
     */
    CameraZeroShutterLagHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
    }

    /**
     * Resolves every reflective handle and registers the hooks; a missing class or member is
     * logged rather than propagated, and hooks registered before the failing lookup stay in place.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize) {
        try {
            installPreviewAlignment(loader, installer, deoptimize);
        } catch (ReflectiveOperationException | LinkageError error) {
            log.accept("Cannot install camera true-frame preview alignment hooks", error);
        }
    }

    /**
     * Falls back to false when the preference read throws, so a broken settings store turns the
     * feature off instead of failing inside a hook.
     */
    private boolean isEnabled() {
        try {
            return settings.getBoolean("camera_zero_shutter_lag", false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void installZslKeepHook(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        Class<?> controller = loader.loadClass("com.meizu.media.camera.camcontroller.i0");
        Method setParam = controller.getDeclaredMethod("H1", String.class, String.class, boolean[].class);
        Class<?> modeTypeHelper = loader.loadClass("com.meizu.media.camera.mode.CameraModeType");
        Method currentMode = modeTypeHelper.getDeclaredMethod("d");
        currentMode.setAccessible(true);
        installer.hook(controller.getName(), "H1", chain -> {
            if (!isEnabled()
                    || !"zsl".equals(chain.getArg(0))
                    || !"off".equals(chain.getArg(1))) {
                return chain.proceed();
            }
            try {
                Object mode = currentMode.invoke(null);
                if (!isEligibleForZslMode(mode)) {
                    return chain.proceed();
                }
                if (!zslKeepLogged) {
                    zslKeepLogged = true;
                    log.accept("Camera ZSL kept enabled for mode=" + mode, null);
                }
                return chain.proceed(new Object[] {"zsl", "on", chain.getArg(2)});
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return chain.proceed();
            }
        }, String.class, String.class, boolean[].class);
        deoptimize.accept(setParam);
        log.accept("Camera ZSL keep hook registered", null);
    }

    /**
     * Every field and method used by the hooks is resolved before the first installer.hook call; a
     * failed required lookup throws out of here, while the offline, wide-gamut and save-sync
     * lookups catch their own failures and leave their handles null.
     */
    private void installPreviewAlignment(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> paramClass = loader.loadClass("com.meizu.media.camera.data.ParamData");
        paramCaptureStartTimeField = paramClass.getField("mCaptureStartTime");
        paramModeTypeField = paramClass.getField("mModeType");
        paramWidthField = paramClass.getField("mWidth");
        paramHeightField = paramClass.getField("mHeight");
        paramJpgRotationField = paramClass.getField("mJpgRotation");
        paramIsFrontMirrorField = paramClass.getField("mIsFrontMirror");
        paramIsFrontCameraField = paramClass.getField("mIsFrontCamera");
        paramIsLivePhotoField = paramClass.getField("mIsLivePhoto");
        paramIsSquareModeField = paramClass.getField("mIsSquareMode");
        paramIsVideoCaptureField = paramClass.getField("mIsVideoCapture");
        paramNeedFastThumbnailField = paramClass.getField("mNeedFastThumbnail");
        paramTitleField = paramClass.getField("mTitle");
        paramDataListField = paramClass.getField("mDataList");
        paramCloneMethod = resolveCloneMethod(paramClass);

        Class<?> listenerClass = loader.loadClass("com.meizu.media.camera.impl.CamModuleModeListenerImpl");
        listenerGetCamModule = listenerClass.getMethod("getMCamModule");
        Class<?> moduleClass = loader.loadClass("com.meizu.media.camera.MzCamModule");
        moduleGetCommonUi = moduleClass.getMethod("getMCommonUI");
        moduleGetCameraId = moduleClass.getMethod("getMCameraId");
        moduleGetPaused = moduleClass.getMethod("getMPaused");
        moduleGetOnMediaSavedListener = moduleClass.getMethod("getMOnMediaSavedListener");
        moduleAnimateAfterShutter = moduleClass.getMethod("animateAfterShutter", boolean.class);
        Class<?> uiClass = loader.loadClass("com.meizu.media.camera.MzUIController");
        uiClearThumbnailCache = uiClass.getMethod("clearThumbnailCache");
        uiSetNeedGetThumbnailFromData = uiClass.getMethod("setNeedGetThumbnailFromData", boolean.class);
        uiCreatePictureThumbnailFromPreview = uiClass.getMethod(
                "createPictureThumbnailFromPreview",
                Bitmap.class,
                int.class,
                boolean.class,
                boolean.class,
                boolean.class
        );
        uiGetThumbnailMap = uiClass.getMethod("getThumbnailMap");
        Class<?> storageClass = loader.loadClass("com.meizu.media.camera.Storage");
        storageGetStorage = storageClass.getMethod("getStorage");
        storageGenerateImagePath = storageClass.getMethod(
                "generateImagePath",
                boolean.class,
                boolean.class,
                String.class
        );
        Class<?> cameraUtilClass = loader.loadClass("com.meizu.media.camera.util.CameraUtil");
        cameraUtilFormatTitle = cameraUtilClass.getMethod("X", long.class);

        Class<?> mediaEngineClass = loader.loadClass("com.meizu.media.camera.process.MediaTaskEngine");
        Class<?> mediaListenerClass = loader.loadClass(
                "com.meizu.media.camera.process.MediaTaskEngine$OnMediaSavedListener"
        );
        Class<?> taskClass = loader.loadClass("com.meizu.media.camera.process.Task");
        mediaEngineCompanionField = resolveCompanionField(mediaEngineClass);
        // getInstance is looked up on the declared type of the companion field and is later
        // invoked on that field's value, not statically.
        mediaEngineGetInstance = mediaEngineCompanionField.getType().getMethod("getInstance");
        mediaEngineOfferImageTask = mediaEngineClass.getMethod(
                "offerImageTask",
                taskClass,
                mediaListenerClass
        );
        taskConstructor = resolveTaskConstructor(taskClass);
        taskGetImage = taskClass.getDeclaredMethod("getImage");
        taskGetParamData = taskClass.getDeclaredMethod("getParamData");
        taskIsThumbnailTask = taskClass.getDeclaredMethod("isThumbnailTask");

        // Offline postprocessing resources are optional fallbacks for HardwareBuffer preview frames.
        try {
            Class<?> offlineClass = loader.loadClass(
                    "com.meizu.media.camera.offlinepostproc.OfflinePostProc"
            );
            offlineCompanionField = resolveCompanionField(offlineClass);
            offlineGetInstance = offlineCompanionField.getType().getMethod("getInstance");
            offlineGetBytesFromHb = offlineClass.getMethod(
                    "getBytesFromHardwareBuffer",
                    android.hardware.HardwareBuffer.class,
                    byte[].class
            );
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            // Later read with a null receiver, so it is used as a static boolean; setAccessible is
            // needed because it is found as a declared, possibly non-public field.
            deviceWideGamutField = loader.loadClass("com.meizu.media.camera.util.DeviceHelper")
                    .getDeclaredField("C7");
            deviceWideGamutField.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
        }

        // Failures in the save-sync hooks are logged inside that method and do not stop the
        // preview hooks below, so deferral can still run without save ordering.
        installThumbSaveSyncHooks(loader, installer, deoptimize, mediaEngineClass, taskClass, mediaListenerClass);

        // Defer the fast thumbnail until the processed frame of the same capture arrives.
        Method generateFastThumb = listenerClass.getDeclaredMethod(
                "generateFastThumbnail", paramClass, boolean.class);
        // Only photo captures with a positive start time are deferred; every other case, and any
        // reflective or runtime failure, proceeds to the original call so a native thumbnail still
        // appears.
        installer.hook(listenerClass.getName(), "generateFastThumbnail", chain -> {
            if (!isEnabled()) return chain.proceed();
            Object listener = chain.getThisObject();
            Object data = chain.getArg(0);
            // Boolean.TRUE.equals treats a null argument as false.
            boolean delayShow = Boolean.TRUE.equals(chain.getArg(1));
            if (listener == null || data == null) return chain.proceed();
            if (!isEligibleForAlignedPreview(data)) return chain.proceed();
            try {
                long captureStartTime = paramCaptureStartTimeField.getLong(data);
                // The start time is the only key that later matches the processed task, so a zero
                // or negative value cannot be paired and goes the native route.
                if (captureStartTime <= 0) return chain.proceed();
                // Keep a copy of the ParamData for the deferred thumbnail save.
                Object cloned = cloneParamData(data);
                // Stays -1 when the module is missing, which counts as a rear camera; only id 1 is
                // treated as front.
                int cameraId = -1;
                Object cameraModule = listenerGetCamModule.invoke(listener);
                if (cameraModule != null) {
                    cameraId = ((Integer) moduleGetCameraId.invoke(cameraModule)).intValue();
                }
                boolean isFrontCamera = cameraId == 1;
                Object ui = cameraModule == null ? null : moduleGetCommonUi.invoke(cameraModule);
                if (ui != null) {
                    // The need-from-data flag is set true here and set back to false, on the main
                    // thread, only when a preview is actually published, so an unpublished capture
                    // leaves it true.
                    uiClearThumbnailCache.invoke(ui);
                    uiSetNeedGetThumbnailFromData.invoke(ui, true);
                }
                // With delayShow false the shutter animation still runs now on the main thread
                // although the thumbnail itself is deferred; a failure there is swallowed.
                if (!delayShow && cameraModule != null) {
                    runOnMain(() -> {
                        try {
                            moduleAnimateAfterShutter.invoke(cameraModule, false);
                        } catch (ReflectiveOperationException | RuntimeException ignoredException) {
                        }
                    });
                }
                // Pruning first keeps expired or collected entries from counting toward
                // MAX_PENDING_ENTRIES; a repeated start time simply replaces the older entry.
                prunePendingPreviews();
                pendingPreviews.put(captureStartTime, new PendingPreview(
                        listener,
                        cloned,
                        isFrontCamera,
                        SystemClock.uptimeMillis()
                ));
                if (!previewHookLogged) {
                    previewHookLogged = true;
                    log.accept("Camera true-frame preview alignment active: "
                            + "deferring preview until post-process frame arrives", null);
                }
                // Returning null without calling chain.proceed is what withholds the native fast
                // thumbnail for this capture.
                return null;
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot defer camera fast thumbnail; falling back to native", error);
                return chain.proceed();
            }
        }, paramClass, boolean.class);
        deoptimize.accept(generateFastThumb);
        // Also deoptimize the module's own generateFastThumbnail, if present.
        try {
            deoptimize.accept(moduleClass.getDeclaredMethod(
                    "generateFastThumbnail", paramClass, boolean.class));
        } catch (ReflectiveOperationException ignored) {
        }

        // Publish the deferred preview from the processed frame before the task runs.
        Class<?> engineClass = loader.loadClass(
                "com.meizu.media.camera.process.ProcessTaskEngine");
        Method handleTask = engineClass.getDeclaredMethod("handleTaskExecute", taskClass);
        // The isEmpty check keeps the reflective lookups off every task while no capture is
        // pending, and the catch of Throwable guarantees chain.proceed runs even when decoding or
        // publishing fails.
        installer.hook(engineClass.getName(), "handleTaskExecute", chain -> {
            if (isEnabled() && !pendingPreviews.isEmpty()) {
                try {
                    Object task = chain.getArg(0);
                    if (task != null) {
                        publishAlignedPreviewIfPending(task);
                    }
                } catch (Throwable error) {
                    // Never break Meizu's real save task; preview conversion is best-effort.
                    log.accept("Cannot publish true-frame camera preview", error);
                }
            }
            return chain.proceed();
        }, taskClass);
        deoptimize.accept(handleTask);
        // Any other declared method whose name contains handleTaskExecute, overloads included, is
        // passed to deoptimize as well.
        for (Method method : engineClass.getDeclaredMethods()) {
            if (method.getName().contains("handleTaskExecute")) {
                deoptimize.accept(method);
            }
        }
        try {
            // The nested handler class is optional; when it is absent only its deoptimize step is
            // skipped.
            Class<?> taskHandler = loader.loadClass(
                    "com.meizu.media.camera.process.ProcessTaskEngine$mTaskHandle$1");
            deoptimize.accept(taskHandler.getDeclaredMethod("handleMessage", Message.class));
        } catch (ReflectiveOperationException ignored) {
        }

        log.accept("Camera true-frame preview alignment hooks registered", null);
    }

    /** Hold each aligned capture's full save until its thumbnail save has finished. */
    private void installThumbSaveSyncHooks(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize, Class<?> mediaEngineClass,
            Class<?> taskClass, Class<?> mediaListenerClass) {
        try {
            Class<?> saveTaskClass = loader.loadClass(
                    "com.meizu.media.camera.process.MediaTaskEngine$ImageSaveTask");
            Field saveTaskField = saveTaskClass.getDeclaredField("task");
            saveTaskField.setAccessible(true);
            Field saveParamField = saveTaskClass.getDeclaredField("paramData");
            saveParamField.setAccessible(true);
            Method doInBackground = saveTaskClass.getDeclaredMethod("doInBackground",
                    Void[].class);
            // The latch is released in finally so a thumbnail save that throws still frees the
            // waiting full save; the original result or exception passes through unchanged.
            installer.hook(saveTaskClass.getName(), "doInBackground", chain -> {
                try {
                    return chain.proceed();
                } finally {
                    // Retire the capture's latch once its thumbnail save is done.
                    try {
                        Object self = chain.getThisObject();
                        if (self != null) {
                            Object task = saveTaskField.get(self);
                            // Only thumbnail tasks retire a latch; removing it before countDown
                            // means a later offer for the same capture finds no latch and does not
                            // wait at all.
                            if (task != null && Boolean.TRUE.equals(
                                    taskIsThumbnailTask.invoke(task))) {
                                Object param = saveParamField.get(self);
                                if (param != null) {
                                    long captureStartTime = paramCaptureStartTimeField.getLong(param);
                                    CountDownLatch latch = inFlightThumbSaves.remove(captureStartTime);
                                    if (latch != null) latch.countDown();
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }, Void[].class);
            deoptimize.accept(doInBackground);
            for (Method method : saveTaskClass.getDeclaredMethods()) {
                if ("doInBackground".equals(method.getName())) {
                    deoptimize.accept(method);
                }
            }

            Method offerTask = mediaEngineClass.getDeclaredMethod("offerImageTask",
                    taskClass, mediaListenerClass);
            // Thumbnail tasks, including the one offered by publishAlignedPreviewIfPending, pass
            // straight through; only a non-thumbnail task whose capture has a registered latch
            // blocks the offering thread, for at most 450 ms.
            installer.hook(mediaEngineClass.getName(), "offerImageTask", chain -> {
                // Before queuing a non-thumbnail task, wait briefly for the same capture's
                // thumbnail save. Only done while some capture is in flight.
                if (!inFlightThumbSaves.isEmpty()) {
                    try {
                        Object task = chain.getArg(0);
                        if (task != null && !Boolean.TRUE.equals(
                                taskIsThumbnailTask.invoke(task))) {
                            Object param = taskGetParamData.invoke(task);
                            if (param != null) {
                                long captureStartTime = paramCaptureStartTimeField.getLong(param);
                                CountDownLatch latch = inFlightThumbSaves.get(captureStartTime);
                                if (latch != null) {
                                    // The await result is ignored: after a timeout the task is
                                    // queued anyway, and remove with the latch as the expected
                                    // value drops the entry only if no newer latch replaced it
                                    // under the same key.
                                    latch.await(THUMB_SAVE_WAIT_MS, TimeUnit.MILLISECONDS);
                                    inFlightThumbSaves.remove(captureStartTime, latch);
                                }
                            }
                        }
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and still proceeds, so an interrupted wait
                        // never loses the offered task.
                        Thread.currentThread().interrupt();
                    } catch (Throwable ignored) {
                    }
                }
                return chain.proceed();
            }, taskClass, mediaListenerClass);
            deoptimize.accept(offerTask);
            // Deoptimize the Kotlin default-argument variant by name too.
            for (Method method : mediaEngineClass.getDeclaredMethods()) {
                // The default-argument bridge is matched by its exact name; it is deoptimized here
                // but not hooked.
                if ("offerImageTask$default".equals(method.getName())) {
                    deoptimize.accept(method);
                }
            }
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot install camera thumbnail save sync hooks", error);
        }
    }

    /**
     * The pending entry is removed before any decoding, so if no bitmap can be produced the
     * capture is never retried and the native fast thumbnail that was withheld at shutter time is
     * not shown either.
     */
    private void publishAlignedPreviewIfPending(Object task) throws ReflectiveOperationException {
        Object taskParam = taskGetParamData.invoke(task);
        // Video tasks return early without touching the pending map.
        if (taskParam == null || paramIsVideoCaptureField.getBoolean(taskParam)) {
            return;
        }
        long captureStartTime = paramCaptureStartTimeField.getLong(taskParam);
        PendingPreview pending = pendingPreviews.remove(captureStartTime);
        if (pending == null) {
            return;
        }
        Object listener = pending.listenerRef.get();
        // The listener was collected; the entry is already removed, so nothing is shown for this
        // capture.
        if (listener == null) {
            return;
        }
        // Orientation and crop flags come from the processed task's ParamData, not from the clone
        // saved at shutter time.
        int rotation = paramJpgRotationField.getInt(taskParam);
        boolean frontMirror = paramIsFrontMirrorField.getBoolean(taskParam);
        boolean squareMode = paramIsSquareModeField.getBoolean(taskParam);
        boolean wideGamut = isWideGamutEnabled();

        Object taskImage = taskGetImage.invoke(task);
        Bitmap previewBitmap = null;
        // Image tasks are decoded by their format; otherwise the first entry of mDataList is
        // treated as an NV21 frame sized by the task's mWidth and mHeight.
        if (taskImage instanceof android.media.Image) {
            previewBitmap = buildPreviewBitmap((android.media.Image) taskImage,
                    rotation, frontMirror, squareMode, wideGamut);
        } else {
            Object dataList = paramDataListField.get(taskParam);
            if (dataList instanceof byte[][]) {
                byte[][] planes = (byte[][]) dataList;
                if (planes.length > 0 && planes[0] != null) {
                    int w = paramWidthField.getInt(taskParam);
                    int h = paramHeightField.getInt(taskParam);
                    previewBitmap = decodeNv21Preview(
                            planes[0], w, h, rotation, frontMirror, squareMode, wideGamut);
                }
            }
        }
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            return;
        }

        Object cameraModule = listenerGetCamModule.invoke(listener);
        if (cameraModule == null) {
            // Nothing else holds this bitmap on this path, so it is recycled before returning.
            previewBitmap.recycle();
            return;
        }
        Object ui = moduleGetCommonUi.invoke(cameraModule);
        boolean paused = Boolean.TRUE.equals(moduleGetPaused.invoke(cameraModule));
        Object mediaSavedListener = moduleGetOnMediaSavedListener.invoke(cameraModule);

        // The title derived from the start time and the preview's own size go into the cloned
        // ParamData, so the thumbnail task carries the preview dimensions, for example 1000 x
        // 1333, rather than the full capture size.
        String title = (String) cameraUtilFormatTitle.invoke(null, captureStartTime);
        paramTitleField.set(pending.paramData, title);
        paramWidthField.setInt(pending.paramData, previewBitmap.getWidth());
        paramHeightField.setInt(pending.paramData, previewBitmap.getHeight());
        paramNeedFastThumbnailField.setBoolean(pending.paramData, true);
        Object storage = storageGetStorage.invoke(null);
        // The path is built from the clone's live-photo and front-camera flags plus the new title,
        // and serves as the thumbnail map key below.
        String imagePath = (String) storageGenerateImagePath.invoke(
                storage,
                paramIsLivePhotoField.getBoolean(pending.paramData),
                paramIsFrontCameraField.getBoolean(pending.paramData),
                title
        );

        if (ui != null) {
            // The 0 and the trailing false are fixed; the front flag is the one derived from the
            // camera id at shutter time, while paused is read now.
            uiCreatePictureThumbnailFromPreview.invoke(
                    ui,
                    previewBitmap,
                    0,
                    pending.isFrontCamera,
                    paused,
                    false
            );
            // Put the preview into the thumbnail map under the image path as well.
            try {
                Object mapObj = uiGetThumbnailMap.invoke(ui);
                if (mapObj instanceof java.util.Map) {
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Bitmap> map = (java.util.Map<String, Bitmap>) mapObj;
                    // A map failure is ignored because the thumbnail has already been created from
                    // the preview above.
                    map.put(imagePath, previewBitmap.asShared());
                }
            } catch (Throwable ignored) {
            }
            // Posted to the main thread; this is the only place the flag set at shutter time is
            // cleared.
            runOnMain(() -> {
                try {
                    uiSetNeedGetThumbnailFromData.invoke(ui, false);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            });
        }

        // Register the latch before offering the thumbnail save task.
        CountDownLatch saveDone = new CountDownLatch(1);
        // Putting the latch before the offer means a thumbnail save that finishes quickly still
        // finds and releases it; registered afterwards, it could never be counted down and the
        // full save would wait the whole 450 ms.
        inFlightThumbSaves.put(captureStartTime, saveDone);
        // Constructor positions used: 1 takes the cloned ParamData, 3 the preview bitmap and 6 the
        // Boolean flag; positions 0 and 2 are null, so the task carries no Image or byte data.
        try {
            // Task with the preview bitmap and isThumbnailTask=true.
            Object mediaTask = taskConstructor.newInstance(null, pending.paramData, null,
                    previewBitmap, null, null, Boolean.TRUE, null);
            Object engineCompanion = mediaEngineCompanionField.get(null);
            // The engine comes from its companion instance, and the listener passed along is the
            // module's current media-saved listener.
            Object engine = mediaEngineGetInstance.invoke(engineCompanion);
            mediaEngineOfferImageTask.invoke(engine, mediaTask, mediaSavedListener);
        } catch (Throwable throwable) {
            // Release any waiter for this capture.
            inFlightThumbSaves.remove(captureStartTime, saveDone);
            saveDone.countDown();
            throw throwable;
        }

        if (!previewPublishedLogged) {
            previewPublishedLogged = true;
            log.accept("Camera true-frame preview published: "
                    + "size=" + previewBitmap.getWidth() + "x" + previewBitmap.getHeight()
                    + ", rot=" + rotation
                    + ", path=" + imagePath, null);
        }
    }

    /** Pick decoder by image format. */
    private Bitmap buildPreviewBitmap(android.media.Image image, int rotation,
            boolean frontMirror, boolean squareMode, boolean wideGamut) {
        // JPEG is decoded directly; YUV_420_888 is converted by hand, and a null result or
        // RuntimeException there falls through to the HardwareBuffer path, which is also the only
        // path for every other format.
        int format = image.getFormat();
        if (format == ImageFormat.JPEG) {
            return decodeJpegPreview(image, rotation, frontMirror, squareMode);
        }
        if (format == ImageFormat.YUV_420_888) {
            try {
                Bitmap bitmap = decodeYuv420Preview(image, rotation, frontMirror, squareMode, wideGamut);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return decodeHardwareBufferPreview(image, rotation, frontMirror, squareMode, wideGamut);
    }

    /** Decode the captured frame through Meizu's offline-postproc fallback. */
    private Bitmap decodeHardwareBufferPreview(android.media.Image image, int rotation,
            boolean frontMirror, boolean squareMode, boolean wideGamut) {
        // Image.getHardwareBuffer exists only from API 28, hence the version gate alongside the
        // optional offline handles.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || offlineCompanionField == null
                || offlineGetInstance == null
                || offlineGetBytesFromHb == null) {
            return null;
        }
        try {
            HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
            if (hardwareBuffer == null) {
                return null;
            }
            try {
                Object offlineCompanion = offlineCompanionField.get(null);
                Object offlinePostProc = offlineCompanion == null
                        ? null
                        : offlineGetInstance.invoke(offlineCompanion);
                if (offlinePostProc == null) {
                    return null;
                }
                Rect cropRect = image.getCropRect();
                // A crop rect with positive size takes precedence; otherwise the full image size
                // is used.
                int width = cropRect != null && cropRect.width() > 0
                        ? cropRect.width()
                        : image.getWidth();
                int height = cropRect != null && cropRect.height() > 0
                        ? cropRect.height()
                        : image.getHeight();
                if (width <= 0 || height <= 0) {
                    return null;
                }
                // Sized for NV21: a 4000 x 3000 crop needs 18,000,000 bytes, 12,000,000 of luma
                // plus 6,000,000 of interleaved chroma, which is exactly what decodeNv21Preview's
                // length check requires.
                byte[] nv21 = new byte[width * height * 3 / 2];
                offlineGetBytesFromHb.invoke(offlinePostProc, hardwareBuffer, nv21);
                return decodeNv21Preview(nv21, width, height, rotation,
                        frontMirror, squareMode, wideGamut);
            } finally {
                // The Image owns the buffer; this closes only the ref grabbed above.
                hardwareBuffer.close();
            }
        } catch (Throwable ignored) {
            // Any failure, including the offline call itself, becomes null, and the caller then
            // shows no preview.
            return null;
        }
    }

    /** Decode YUV_420_888 into ARGB_8888 honoring row and pixel strides,
     * downsample by step, then apply rotation/mirror/square-crop.
     *
     * YUV->RGB matches the NV21 path below (BT.601). */
    private static Bitmap decodeYuv420Preview(android.media.Image image, int rotation,
            boolean frontMirror, boolean squareMode, boolean wideGamut) {
        Image.Plane[] planes = image.getPlanes();
        // Y, U and V planes must all be present; fewer than three yields no preview.
        if (planes == null || planes.length < 3) {
            return null;
        }
        int srcW = image.getWidth();
        int srcH = image.getHeight();
        if (srcW <= 0 || srcH <= 0) {
            return null;
        }
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        // Buffer limits bound every index below, so padded or truncated planes read neutral values
        // instead of throwing.
        int yCap = yBuf.limit();
        int uCap = uBuf.limit();
        int vCap = vBuf.limit();

        // For a 4000 x 3000 frame, 4000 / 1080 = 3, so every third pixel on each axis is sampled.
        int step = Math.max(1, Math.max(srcW, srcH) / PREVIEW_MAX_EDGE_PX);
        // Normalizes any angle into 0 to 359, so -90 becomes 270; values other than 90, 180 and
        // 270 are treated as no rotation.
        int rot = ((rotation % 360) + 360) % 360;
        // With 4000 x 3000, step 3 and rotation 90, the rotated frame is 1000 wide and 1333 high.
        int rotW = (rot == 90 || rot == 270) ? srcH / step : srcW / step;
        int rotH = (rot == 90 || rot == 270) ? srcW / step : srcH / step;
        if (rotW <= 0 || rotH <= 0) return null;
        int cropX = 0;
        int cropY = 0;
        int outW = rotW;
        int outH = rotH;
        // Square mode centers a crop: for 1000 x 1333 the edge is 1000, cropX 0 and cropY (1333 -
        // 1000) >> 1 = 166, giving a 1000 x 1000 output.
        if (squareMode && rotW != rotH) {
            int edge = Math.min(rotW, rotH);
            cropX = (rotW - edge) >> 1;
            cropY = (rotH - edge) >> 1;
            outW = edge;
            outH = edge;
        }
        int[] pixels = new int[outW * outH];

        int maxSrcX = srcW - 1;
        int maxSrcY = srcH - 1;
        for (int oy = 0; oy < outH; oy++) {
            int ry = oy + cropY;
            int oRowBase = oy * outW;
            for (int ox = 0; ox < outW; ox++) {
                int rx = ox + cropX;
                // Mirroring flips within the cropped window: with outW 1000, ox 0 samples rx 999 +
                // cropX.
                if (frontMirror) rx = outW - 1 - ox + cropX;
                int srcX;
                int srcY;
                // For rotation 90 with rotW 1000 and step 3, output pixel (0, 0) samples source
                // (0, 2997), the bottom-left of the source frame.
                if (rot == 90) {
                    srcX = ry * step;
                    srcY = (rotW - 1 - rx) * step;
                } else if (rot == 270) {
                    srcX = (rotH - 1 - ry) * step;
                    srcY = rx * step;
                } else if (rot == 180) {
                    srcX = (rotW - 1 - rx) * step;
                    srcY = (rotH - 1 - ry) * step;
                } else {
                    srcX = rx * step;
                    srcY = ry * step;
                }
                if (srcX > maxSrcX) srcX = maxSrcX;
                if (srcY > maxSrcY) srcY = maxSrcY;

                int yIndex = srcY * yRowStride + srcX * yPixelStride;
                // Chroma is subsampled two by two, so source pixel (5, 3) reads chroma sample (2,
                // 1); the pixel strides let the same math read planar or interleaved chroma.
                int uvX = srcX >> 1;
                int uvY = srcY >> 1;
                int uIndex = uvY * uRowStride + uvX * uPixelStride;
                int vIndex = uvY * vRowStride + uvX * vPixelStride;

                // An index past the buffer limit yields luma 0 and neutral chroma 128 rather than
                // an exception.
                int yVal = yIndex < yCap ? (yBuf.get(yIndex) & 0xFF) : 0;
                int u = (uIndex < uCap ? (uBuf.get(uIndex) & 0xFF) : 128) - 128;
                int v = (vIndex < vCap ? (vBuf.get(vIndex) & 0xFF) : 128) - 128;
                // Fixed-point integer math: with luma 128, U 128 and V 228 (v = 100), r = 128 +
                // (35900 >> 8) = 268, clamped to 255, g = 128 - (18300 >> 8) = 57 and b = 128.
                int r = yVal + ((v * 359) >> 8);
                int g = yVal - ((u * 88 + v * 183) >> 8);
                int b = yVal + ((u * 454) >> 8);
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;
                // Packs an opaque ARGB_8888 pixel.
                pixels[oRowBase + ox] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return wrapPreviewBitmap(pixels, outW, outH, wideGamut);
    }

    /** Decode an NV21 frame into a downsampled, oriented preview Bitmap. */
    private static Bitmap decodeNv21Preview(byte[] nv21, int srcW, int srcH, int rotation,
            boolean frontMirror, boolean squareMode, boolean wideGamut) {
        if (nv21 == null || srcW <= 0 || srcH <= 0) return null;
        int frameSize = srcW * srcH;
        // Needs frameSize + srcW * (srcH >> 1) bytes, for example 2,073,600 + 1,036,800 =
        // 3,110,400 for 1920 x 1080; shorter arrays yield null.
        if (nv21.length < frameSize + (srcW * (srcH >> 1))) return null;
        // Downsample to about 1080px on the longest edge.
        int step = Math.max(1, Math.max(srcW, srcH) / PREVIEW_MAX_EDGE_PX);
        int rot = ((rotation % 360) + 360) % 360;
        // Rotated output dimensions (0/180 = srcW x srcH, 90/270 = swapped).
        int rotW = (rot == 90 || rot == 270) ? srcH / step : srcW / step;
        int rotH = (rot == 90 || rot == 270) ? srcW / step : srcH / step;
        if (rotW <= 0 || rotH <= 0) return null;
        int cropX = 0;
        int cropY = 0;
        int outW = rotW;
        int outH = rotH;
        if (squareMode && rotW != rotH) {
            int edge = Math.min(rotW, rotH);
            cropX = (rotW - edge) >> 1;
            cropY = (rotH - edge) >> 1;
            outW = edge;
            outH = edge;
        }
        int[] pixels = new int[outW * outH];

        // Map each rotated/cropped output pixel back to the downsampled NV21 source.
        int maxSrcX = srcW - 1;
        int maxSrcY = srcH - 1;
        for (int oy = 0; oy < outH; oy++) {
            int ry = oy + cropY;
            int oRowBase = oy * outW;
            for (int ox = 0; ox < outW; ox++) {
                int rx = ox + cropX;   // rotated-frame coordinate, pre-mirror
                if (frontMirror) rx = outW - 1 - ox + cropX;
                // Rotated-frame (rx,ry) in rotW x rotH -> source (sx,sy) in srcW x srcH.
                int sx;
                int sy;
                switch (rot) {
                    case 90:
                        sx = ry * step;
                        sy = (rotW - 1 - rx) * step;
                        break;
                    case 180:
                        sx = (rotW - 1 - rx) * step;
                        sy = (rotH - 1 - ry) * step;
                        break;
                    case 270:
                        sx = (rotH - 1 - ry) * step;
                        sy = rx * step;
                        break;
                    default:
                        sx = rx * step;
                        sy = ry * step;
                        break;
                }
                if (sx > maxSrcX) sx = maxSrcX;
                if (sy > maxSrcY) sy = maxSrcY;
                // Luma rows are assumed to be exactly srcW bytes wide, with no row padding.
                int yVal = nv21[sy * srcW + sx] & 0xFF;
                // Chroma follows the luma block with V then U interleaved per two-by-two block; sx
                // & ~1 aligns to the pair, so sx 5, sy 3 at width 1920 reads V at frameSize + 1920
                // + 4 and U one byte later.
                int uvIndex = frameSize + (sy >> 1) * srcW + (sx & ~1);
                // With an odd height the last row's chroma can lie past the array; those reads
                // fall back to neutral 128.
                int v = (uvIndex < nv21.length ? (nv21[uvIndex] & 0xFF) : 128) - 128;
                int u = (uvIndex + 1 < nv21.length ? (nv21[uvIndex + 1] & 0xFF) : 128) - 128;
                int r = yVal + ((v * 359) >> 8);
                int g = yVal - ((u * 88 + v * 183) >> 8);
                int b = yVal + ((u * 454) >> 8);
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;
                pixels[oRowBase + ox] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return wrapPreviewBitmap(pixels, outW, outH, wideGamut);
    }

    /** Wrap decoded ARGB pixels, tagging Display P3 when Meizu's wide-gamut setting is on. */
    private static Bitmap wrapPreviewBitmap(int[] pixels, int width, int height,
            boolean wideGamut) {
        // Bitmap.setColorSpace exists only from API 29, hence the Q check; when tagging fails the
        // bitmap keeps the color space it was created with.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (wideGamut && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                bitmap.setColorSpace(
                        android.graphics.ColorSpace.get(
                                android.graphics.ColorSpace.Named.DISPLAY_P3));
            } catch (RuntimeException ignored) {
            }
        }
        return bitmap;
    }

    /** Decode a downsampled JPEG preview and apply rotation/mirror/square-crop. */
    private static Bitmap decodeJpegPreview(android.media.Image image, int rotation,
            boolean frontMirror, boolean squareMode) {
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0) return null;
        ByteBuffer buffer = planes[0].getBuffer();
        // Reading through a duplicate leaves the Image buffer's own position untouched.
        ByteBuffer dup = buffer.duplicate();
        byte[] bytes = new byte[dup.remaining()];
        dup.get(bytes);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of each edge, so a 4000 x 3000 JPEG becomes about 1000 x 750.
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) return null;

        int rot = ((rotation % 360) + 360) % 360;
        if (rot != 0 || frontMirror || squareMode) {
            Matrix matrix = new Matrix();
            if (rot != 0) matrix.postRotate(rot);
            // postScale runs after postRotate, so the mirror is horizontal in the already rotated
            // frame.
            if (frontMirror) matrix.postScale(-1f, 1f);
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap may hand back the same object, so the source is recycled only when a
            // new bitmap was produced.
            if (oriented != bitmap) {
                bitmap.recycle();
            }
            bitmap = oriented;
            // Centered square crop: a 750 x 1000 bitmap gives edge 750 and y offset 125.
            if (squareMode && bitmap.getWidth() != bitmap.getHeight()) {
                int edge = Math.min(bitmap.getWidth(), bitmap.getHeight());
                int x = (bitmap.getWidth() - edge) >> 1;
                int y = (bitmap.getHeight() - edge) >> 1;
                Bitmap square = Bitmap.createBitmap(bitmap, x, y, edge, edge);
                if (square != bitmap) {
                    bitmap.recycle();
                }
                bitmap = square;
            }
        }
        return bitmap;
    }

    /**
     * Applied at shutter time to the app's ParamData: video captures and the listed mode names are
     * excluded, while a null mode counts as eligible; the name comes from Enum.name or otherwise
     * toString.
     */
    private boolean isEligibleForAlignedPreview(Object paramData) throws IllegalAccessException {
        if (paramIsVideoCaptureField.getBoolean(paramData)) {
            return false;
        }
        Object mode = paramModeTypeField.get(paramData);
        if (mode == null) return true;
        String name = mode instanceof Enum ? ((Enum<?>) mode).name() : mode.toString();
        return !"VIDEO".equals(name)
                && !"SLOWMOTION".equals(name)
                && !"CINEMATIC".equals(name)
                && !"TIMELAPSE".equals(name)
                && !"PANORAMA".equals(name)
                && !"GIF".equals(name)
                && !"TOF".equals(name)
                && !"STREAMER_SHUTTER".equals(name);
    }

    private static boolean isEligibleForZslMode(Object mode) {
        if (mode == null) {
            return true;
        }
        String name = mode instanceof Enum ? ((Enum<?>) mode).name() : mode.toString();
        return "AUTO".equals(name)
                || "PORTRAIT".equals(name)
                || "SQUARE".equals(name)
                || "LIVE_PHOTO".equals(name)
                || "MOVEMENT_SNAPSHOT".equals(name);
    }

    /**
     * Reads the field as a static boolean; a null field or an access failure means no Display P3
     * tagging.
     */
    private boolean isWideGamutEnabled() {
        try {
            return deviceWideGamutField != null && deviceWideGamutField.getBoolean(null);
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /**
     * When no clone is produced the original is returned, so the title and size writes in
     * publishAlignedPreviewIfPending then land on the object the hook received.
     */
    private Object cloneParamData(Object source) throws ReflectiveOperationException {
        if (paramCloneMethod != null) {
            Object cloned = paramCloneMethod.invoke(source);
            if (cloned != null) {
                return cloned;
            }
        }
        // Without a usable clone, fall back to the original object.
        return source;
    }

    /**
     * Drops entries that are null, older than MAX_PENDING_AGE_MS or whose listener has been
     * collected; after a prune at most twelve remain, so the map holds at most thirteen right
     * after a put.
     */
    private void prunePendingPreviews() {
        long now = SystemClock.uptimeMillis();
        var iterator = pendingPreviews.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingPreview pending = entry.getValue();
            if (pending == null
                    || now - pending.createdAtMs > MAX_PENDING_AGE_MS
                    || pending.listenerRef.get() == null) {
                iterator.remove();
            }
        }
        // Bound memory in unusual lifecycles.
        if (pendingPreviews.size() > MAX_PENDING_ENTRIES) {
            // A full clear discards still-valid entries too; those captures then publish no
            // preview.
            pendingPreviews.clear();
        }
    }

    /**
     * Runs inline when already on the main looper so UI calls keep their order; otherwise the
     * runnable is posted and runs later.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Kotlin places a companion object in a static Companion field and an object declaration in
     * INSTANCE; the first one present wins.
     */
    private static Field resolveCompanionField(Class<?> owner) throws NoSuchFieldException {
        try {
            return owner.getField("Companion");
        } catch (NoSuchFieldException ignoredCompanion) {
            return owner.getField("INSTANCE");
        }
    }

    /**
     * Takes the first declared zero-argument method named clone or ending in clone whose return
     * type is a ParamData; otherwise Object.clone is made accessible and used.
     */
    private static Method resolveCloneMethod(Class<?> paramDataClass) {
        for (Method method : paramDataClass.getDeclaredMethods()) {
            if (method.getParameterCount() == 0
                    && (method.getName().equals("clone") || method.getName().endsWith("clone"))
                    && paramDataClass.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method;
            }
        }
        try {
            Method method = Object.class.getDeclaredMethod("clone");
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Find the Task constructor with 8 parameters where parameter 0 is Image,
     * 2 is byte[], 3 is Bitmap and 6 is boolean.
     */
    private static Constructor<?> resolveTaskConstructor(Class<?> taskClass)
            throws NoSuchMethodException {
        // Only the count of eight and the types at positions 0, 2, 3 and 6 are checked; the first
        // matching constructor found is returned, and none matching throws.
        for (Constructor<?> ctor : taskClass.getDeclaredConstructors()) {
            Class<?>[] p = ctor.getParameterTypes();
            if (p.length == 8
                    && p[0] == android.media.Image.class
                    && p[2] == byte[].class
                    && p[3] == android.graphics.Bitmap.class
                    && p[6] == boolean.class) {
                ctor.setAccessible(true);
                return ctor;
            }
        }
        throw new NoSuchMethodException("Cannot find Task 8-arg constructor");
    }

    /** Snapshot of a pending deferred preview. */
    private static final class PendingPreview {
        /**
         * Held weakly so a pending entry does not keep the listener alive; prunePendingPreviews
         * drops the entry once it is collected.
         */
        final WeakReference<Object> listenerRef;
        /**
         * The clone taken at shutter time, or the original when cloning produced nothing;
         * publishing overwrites its title, size and fast-thumbnail flag.
         */
        final Object paramData;
        /**
         * Derived from camera id 1 at shutter time and passed to the thumbnail call when
         * publishing.
         */
        final boolean isFrontCamera;
        /**
         * Uptime milliseconds at deferral, compared against MAX_PENDING_AGE_MS when pruning.
         */
        final long createdAtMs;

        PendingPreview(Object listener, Object paramData,
                boolean isFrontCamera, long createdAtMs) {
            this.listenerRef = new WeakReference<>(listener);
            this.paramData = paramData;
            this.isFrontCamera = isFrontCamera;
            this.createdAtMs = createdAtMs;
        }
    }
}
