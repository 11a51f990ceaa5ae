/*
 * Lengthens Meizu Camera's live-photo clips by replaying queued frames older than the usual window
 * into each recorder. install resolves the camera classes by name, enlarges the limits of three
 * addDataToQueue queues, and hooks recording start, the two capture callbacks and recordImage.
 * When a live photo is taken, replayPlain or replayPreview copies the shared frame queue, picks
 * frames by age in olderFrames and pushes them into every active processor before the original
 * callback runs. A per-processor State, created at start, holds the preroll length and a count of
 * pre-capture frames, which the recordImage hook uses to decide when to force its two boolean
 * flags.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Prepends real ring-buffer frames to Camera's delayed Meizu live photos. */
final class CameraLivePhotoHooks {
    private static final String LIVE = "com.meizu.media.camera.livephoto.";
    /**
     * Age in nanoseconds behind the newest queued frame below which frames are never replayed;
     * olderFrames keeps only frames older than this and at most the preroll length beyond it.
     */
    private static final long NATIVE_WINDOW_NS = 1_600_000_000L;

    private final SharedPreferences settings;
    private final BiConsumer<String, Throwable> log;
    /**
     * Maps each processor to its State; weak keys let finished processors be collected, and the
     * synchronized wrapper covers puts and reads from the different hooks.
     */
    private final Map<Object, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    private Class<?> plain;
    private Class<?> video;
    private Class<?> record;
    private Class<?> preview;
    private Class<?> picker;
    private Class<?> buffer;
    private Class<?> device;
    private Method recordImage;
    /**
     * A Function0 whose invoke returns kotlin Unit and does nothing else; it is the callback
     * argument for every replayed recordImage call.
     */
    private Object noOpCallback;

    CameraLivePhotoHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
    }

    /**
     * Preroll in milliseconds, or 0 when the toggle is off, and every hook treats 0 as
     * pass-through. The raw setting, 500 when unset, goes through
     * ModuleSettings.cameraLivePrerollMs.
     */
    private int extraMs() {
        return settings.getBoolean("camera_live_preroll_enabled", false)
                ? ModuleSettings.cameraLivePrerollMs(
                        settings.getInt("camera_live_preroll_ms", 500))
                : 0;
    }

    void install(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) {
        try {
            plain = loader.loadClass(LIVE + "MzLivePhotoHandler");
            video = loader.loadClass(LIVE + "LiveVideoProcessor");
            record = loader.loadClass(LIVE + "RecordBytes");
            preview = loader.loadClass(LIVE + "PreviewLivePhotoProcess");
            picker = loader.loadClass("com.meizu.camera.effectlib.reprocess.PreviewDataPicker");
            buffer = loader.loadClass(
                    "com.meizu.camera.effectlib.reprocess.entity.RecyclerHardwareBuffer");
            device = loader.loadClass("com.meizu.media.camera.util.DeviceHelper");
            Class<?> filter = loader.loadClass("com.meizu.camera.effectlib.effects.views.g$b");
            Class<?> function = loader.loadClass("kotlin.jvm.functions.Function0");
            Object unit = loader.loadClass("kotlin.Unit").getField("INSTANCE").get(null);
            noOpCallback = Proxy.newProxyInstance(loader, new Class<?>[] {function},
                    (proxy, method, args) -> "invoke".equals(method.getName()) ? unit : null);
            recordImage = video.getDeclaredMethod("recordImage",
                    record, boolean.class, boolean.class, function);

            // Every field the hooks read later is looked up now, so a missing one ends install
            // with one logged message before any hook is registered.
            for (String name : new String[] {"mVideoByteQueue", "mLiveVideoProcessorList",
                    "filterRender", "mVideoWidth", "mVideoHeight", "mIsMirrorChanged"}) {
                field(plain, name);
            }
            for (String name : new String[] {"mPreviewBufferQueue", "processorList",
                    "filterRender"}) {
                field(picker, name);
            }
            field(preview, "videoProcessor");
            field(video, "mAfterCaptureSavedFrameCount");
            field(device, "P3");

            // The two video queues and the audio queue get larger limits so enough older data is
            // still queued when a capture replays it.
            installCapacity(plain, record, installer, deoptimize, true);
            installCapacity(picker, buffer, installer, deoptimize, true);
            Class<?> audioPicker =
                    loader.loadClass("com.meizu.media.camera.previewrecord.AudioDataPicker");
            installCapacity(audioPicker, record, installer, deoptimize, false);

            hook(video, "start", installer,
                    chain -> {
                        // The preroll is fixed once per recording, so changing the setting
                        // mid-recording does not alter that clip; preFrames starts at 0.
                        states.put(chain.getThisObject(), new State(extraMs()));
                        return chain.proceed();
                    }, String.class, int.class, int.class, int.class, int.class, int.class);
            hook(plain, "onLivePhotoTaken", installer, chain -> {
                try {
                    // Replay only when the callback's filter, width and height match the handler's
                    // static values and the mirror flag has not flipped. Failures are logged and
                    // the original callback still runs.
                    if (Objects.equals(get(plain, "filterRender", null), chain.getArg(5))
                            && (int) get(plain, "mVideoWidth", null) == (int) chain.getArg(3)
                            && (int) get(plain, "mVideoHeight", null) == (int) chain.getArg(4)
                            && !((AtomicBoolean) get(plain, "mIsMirrorChanged", null)).get()) {
                        replayPlain();
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    log.accept("Cannot prepend live photo frames", exception);
                }
                return chain.proceed();
            }, byte[].class, long.class, long.class, int.class, int.class, filter);
            hook(picker, "onPreviewDataCapture", installer, chain -> {
                try {
                    // The watermarked path checks only that the filter matches.
                    if (Objects.equals(get(picker, "filterRender", null), chain.getArg(1))) {
                        replayPreview();
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    log.accept("Cannot prepend watermarked live photo frames", exception);
                }
                return chain.proceed();
            }, buffer, filter);
            installer.hook(video.getName(), "recordImage", chain -> {
                State state = states.get(chain.getThisObject());
                // Without a State or with a zero preroll the call is untouched. Calls whose second
                // argument is false, replayed ones included, are counted as pre-capture frames.
                if (state == null || state.ms == 0) return chain.proceed();
                if (!(boolean) chain.getArg(1)) {
                    state.preFrames++;
                    return chain.proceed();
                }
                // Once the saved post-capture count, including this call, reaches tailFrames, both
                // booleans are forced to true. With fps 60 and 30 pre-capture frames the threshold
                // is 15.
                int fps = (int) get(device, "P3", null);
                int saved = ((AtomicInteger) get(video,
                        "mAfterCaptureSavedFrameCount", chain.getThisObject())).get() + 1;
                if (saved < tailFrames(fps, state.preFrames)) return chain.proceed();
                return chain.proceed(new Object[] {chain.getArg(0), true, true, chain.getArg(3)});
            }, recordImage.getParameterTypes());

            deoptimize.accept(loader.loadClass(
                            LIVE + "PreviewLivePhotoProcess$previewWatermarkManager$2$1$1")
                    .getDeclaredMethod("onFrameAvailable", byte[].class, int.class, int.class,
                            long.class, long.class, boolean.class));
            // Deoptimizing these methods keeps their calls into hooked methods from running
            // inlined copies that would skip the hooks.
            for (Class<?> type : new Class<?>[] {plain, picker, video, preview}) {
                for (Method method : type.getDeclaredMethods()) deoptimize.accept(method);
            }
            log.accept("Camera live photo preroll hooks registered", null);
        } catch (ReflectiveOperationException | LinkageError exception) {
            log.accept("Cannot resolve camera live photo preroll hooks", exception);
        }
    }

    private void installCapacity(Class<?> owner, Class<?> data,
            SignalHooks.Installer installer, Consumer<Method> deoptimize, boolean video)
            throws ReflectiveOperationException {
        Method method = owner.getDeclaredMethod("addDataToQueue",
                Queue.class, data, int.class, boolean.class);
        installer.hook(owner.getName(), method.getName(), chain -> {
            int ms = extraMs();
            if (ms == 0) return chain.proceed();
            // Video data with the flag set gets ms*30/1000 extra, so 500 ms adds 15; everything
            // else gets ms/20 rounded up, so 500 ms adds 25 and 510 ms adds 26.
            int extra = video && (boolean) chain.getArg(3)
                    ? ms * 30 / 1000 : (ms + 19) / 20;
            return chain.proceed(new Object[] {chain.getArg(0), chain.getArg(1),
                    (int) chain.getArg(2) + extra, chain.getArg(3)});
        }, method.getParameterTypes());
        deoptimize.accept(method);
    }

    private void replayPlain() throws ReflectiveOperationException {
        Queue<?> queue = (Queue<?>) get(plain, "mVideoByteQueue", null);
        // The processor list is copied so the loop runs over a snapshot.
        for (Object processor : new ArrayList<>((Collection<?>) get(plain,
                "mLiveVideoProcessorList", null))) {
            State state = states.get(processor);
            if (state == null || state.ms == 0
                    || !((AtomicBoolean) call(processor, "getMIsRecording")).get()
                    || !((AtomicBoolean) call(processor,
                            "getMShouldSaveVideoQueueData")).get()) continue;
            // Frames go to recordImage oldest first, with both flags false and the no-op callback.
            for (Object data : olderFrames(queue, state.ms)) {
                recordImage.invoke(processor, data, false, false, noOpCallback);
            }
        }
    }

    private void replayPreview() throws ReflectiveOperationException {
        Queue<?> queue = (Queue<?>) get(picker, "mPreviewBufferQueue", null);
        for (Object processor : new ArrayList<>((Collection<?>) get(picker,
                "processorList", null))) {
            // Only preview processors are fed; other entries in the list are skipped.
            if (!preview.isInstance(processor)) continue;
            // Preview processors may have no State from the start hook, so one is created here
            // with the current preroll.
            State state = states.computeIfAbsent(processor, ignored -> new State(extraMs()));
            if (state.ms == 0 || !(boolean) call(processor, "isNeedCacheData")
                    || (boolean) call(processor, "getIsProcessDone")
                    || !((AtomicBoolean) call(processor,
                            "getMShouldSaveVideoQueueData")).get()) continue;
            for (Object frame : olderFrames(queue, state.ms)) {
                // Each frame is marked as not after-capture before handing it over, and feeding
                // this processor stops once onPreviewDataTaken returns false.
                buffer.getMethod("setAfterCapture", boolean.class).invoke(frame, false);
                if (!(boolean) preview.getMethod("onPreviewDataTaken", Object.class)
                        .invoke(processor, frame)) break;
            }
        }
    }

    /**
     * Keeps frames aged within (NATIVE_WINDOW_NS, NATIVE_WINDOW_NS + ms] behind the newest, in
     * queue order. With ms 500, frames 1.8 s older are kept, 1.2 s or 2.3 s are not. An empty
     * queue gives an empty list.
     */
    private List<Object> olderFrames(Queue<?> queue, int ms) throws ReflectiveOperationException {
        List<Object> frames = new ArrayList<>(queue);
        if (frames.isEmpty()) return frames;
        // The last element is taken as the newest frame.
        long latest = (long) call(frames.get(frames.size() - 1), "getNanoTime");
        List<Object> selected = new ArrayList<>();
        for (Object frame : frames) {
            long age = latest - (long) call(frame, "getNanoTime");
            if (age > NATIVE_WINDOW_NS && age <= NATIVE_WINDOW_NS + ms * 1_000_000L) {
                selected.add(frame);
            }
        }
        return selected;
    }

    /**
     * fps minus preFrames, at least 1, but never above fps-45; fps 60 with 70 pre-capture frames
     * gives min(15, 1) = 1.
     */
    static int tailFrames(int fps, int preFrames) {
        return Math.min(fps - 45, Math.max(1, fps - preFrames));
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Class<?> owner, String name, Object instance)
            throws ReflectiveOperationException {
        return field(owner, name).get(instance);
    }

    /**
     * Tries a public method, inherited ones included, then a declared one of the runtime class
     * only.
     */
    private static Object call(Object instance, String name)
            throws ReflectiveOperationException {
        Class<?> type = instance.getClass();
        Method method;
        try {
            method = type.getMethod(name);
        } catch (NoSuchMethodException exception) {
            method = type.getDeclaredMethod(name);
        }
        method.setAccessible(true);
        return method.invoke(instance);
    }

    private static void hook(Class<?> owner, String name, SignalHooks.Installer installer,
            XposedInterface.Hooker hooker, Class<?>... parameters)
            throws ReflectiveOperationException {
        // Resolving the exact signature first makes a mismatch throw here, before registering.
        owner.getDeclaredMethod(name, parameters);
        installer.hook(owner.getName(), name, hooker, parameters);
    }

    /**
     * Per-recording data read by the recordImage hook and the replay methods.
     */
    private static final class State {
        final int ms;
        int preFrames;

        State(int ms) {
            this.ms = ms;
        }
    }
}
