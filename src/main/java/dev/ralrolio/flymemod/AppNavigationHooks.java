/*
 * Keeps each SystemUI navigation bar readable over the foreground app by matching it to the app's
 * own pixels under the bar. Every attached bar view gets a State that polls on the main thread. A
 * poll looks up the top task on one worker thread and captures that task's layers under the bar on
 * a second one. The capture is then reduced to a single color, painted as a backing surface behind
 * the bar, and turned into a dark-intensity of 1 or 0. Hooks on the shade window, the recents
 * animation and focus changes pause, restore or resume the loop. Generation counters in each State
 * let late results from the workers be recognised and dropped.
 */
package dev.ralrolio.flymemod;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.HardwareBuffer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceControl;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;

/**
 * Keeps SystemUI's app navigation icons visible by sampling the application
 * task's own bottom rows.
 */
final class AppNavigationHooks {
    private static final String NAV = "com.android.systemui.navigationbar.views.NavigationBarView";
    private static final String TRANSITIONS = "com.android.systemui.navigationbar.views.NavigationBarTransitions";
    private static final String SHADE_WINDOW = "com.android.systemui.shade.NotificationShadeWindowControllerImpl";
    /**
     * Poll delay while the sampled color is still changing; scheduleSample() switches to the idle
     * delay once four samples in a row have matched.
     */
    private static final long SAMPLE_INTERVAL_MS = 50L;
    private static final long IDLE_SAMPLE_INTERVAL_MS = 250L;
    /**
     * Wait after the recents animation ends before the focused task is read again and
     * focusedTaskChanged is run on it.
     */
    private static final long RECENTS_FOCUS_SETTLE_MS = 500L;
    /**
     * Delay before sampling restarts after the shade state leaves keyguard or doze.
     */
    private static final long UNLOCK_RESUME_DELAY_MS = 300L;

    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One State per navigation bar view. Weak keys mean a view whose detach is never seen is not
     * held here. The map is changed from the attach/detach hooks and from main-handler posts.
     */
    private final Map<View, State> states = new WeakHashMap<>();
    /**
     * Both handlers are created lazily by ensureWorkers(). They are volatile because they are read
     * from the worker threads as well as the main thread.
     */
    private volatile Handler worker;
    private volatile Handler captureWorker;
    private volatile boolean enabledCache;
    /**
     * Empty whenever the feature switch is off, so enabled() is false either way.
     */
    private volatile Set<String> allowedPackages = Collections.emptySet();
    /**
     * True only between the start and end callbacks of the recents animation; while it is set,
     * focusedTaskChanged ignores focus events.
     */
    private volatile boolean recentsRunning;
    /**
     * While set, sampling is paused and each bar shows its default background and icon intensity,
     * because the applyDarkIntensity hook falls through.
     */
    private volatile boolean recentsCached;
    /**
     * Copied from the shade window state on every apply; tick, scheduleSample and checkTask all
     * back off while it is true.
     */
    private volatile boolean keyguardOrDozing;
    /**
     * Written in the shade apply hook and read in the applyDarkIntensity hook.
     */
    private boolean shadeVisible;
    /**
     * Reflective handles below are resolved in install(); they stay null if install throws.
     */
    private Field navTransitionsField;
    private Field transitionsViewField;
    private Field taskDisplayIdField;
    private Field navVerticalField;
    private Method applyIntensity;
    private Method reapplyIntensity;
    private Constructor<?> argsBuilder;
    private Method setCrop;
    private Method setExcludeLayers;
    private Method build;
    private Constructor<?> listenerConstructor;
    private Method asBitmap;
    private Method getHardwareBuffer;
    private Method captureLayers;
    private AppNavigationTaskSurface taskSurfaces;

    /**
     * Reacts only to the two navigation keys, or to a null key, which Android passes when the
     * preferences are cleared. It reloads the cached settings and then restarts every State from
     * scratch on the main thread.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (prefs, key) -> {
        if (key == null || "wechat_immersive_navigation".equals(key)
                || "app_immersive_navigation_packages".equals(key)) {
            refreshPreferences();
            main.post(() -> {
                for (State state : states.values()) {
                    state.reset();
                    state.tick();
                }
            });
        }
    };

    /**
     * Preferences are read here so that enabled() already gives the right answer before install()
     * runs.
     */
    AppNavigationHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
        refreshPreferences();
    }

    private void refreshPreferences() {
        enabledCache = preferences.getBoolean("wechat_immersive_navigation", false);
        allowedPackages = enabledCache ? ModuleSettings.navigationApplications(preferences) : Collections.emptySet();
    }

    /**
     * Synchronized, so a second caller waits until both threads exist. worker handles task lookups
     * and decodes capture results; captureWorker only issues captureLayers requests.
     */
    private synchronized void ensureWorkers() {
        if (worker != null) return;
        HandlerThread thread = new HandlerThread("FlymeMod-NavColor", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        HandlerThread captureThread = new HandlerThread("FlymeMod-NavCapture", Process.THREAD_PRIORITY_BACKGROUND);
        captureThread.start();
        captureWorker = new Handler(captureThread.getLooper());
    }

    /**
     * Every class, field and method is resolved before any hook is registered. If the platform
     * lacks one of them, the method throws without leaving hooks half-installed. The bare
     * getDeclaredMethod calls exist only to check that the hooked methods are present.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer) throws ReflectiveOperationException {
        Class<?> navClass = loader.loadClass(NAV);
        navClass.getDeclaredMethod("onAttachedToWindow");
        navClass.getDeclaredMethod("onDetachedFromWindow");
        navTransitionsField = navClass.getField("mBarTransitions");
        navVerticalField = navClass.getField("mIsVertical");
        Class<?> transitionsClass = loader.loadClass(TRANSITIONS);
        transitionsViewField = transitionsClass.getField("mView");
        taskDisplayIdField = ActivityManager.RunningTaskInfo.class.getField("displayId");
        applyIntensity = transitionsClass.getMethod("applyDarkIntensity", float.class);
        reapplyIntensity = transitionsClass.getMethod("reapplyDarkIntensity");
        Class<?> shadeStateClass = loader.loadClass("com.android.systemui.shade.NotificationShadeWindowState");
        loader.loadClass(SHADE_WINDOW).getDeclaredMethod("apply", shadeStateClass);
        Field panelVisible = shadeStateClass.getField("panelVisible");
        Field centerControllerVisible = shadeStateClass.getField("centerControllerVisible");
        Field shadeOrQsExpanded = shadeStateClass.getField("shadeOrQsExpanded");
        Field backgroundBlurRadius = shadeStateClass.getField("backgroundBlurRadius");
        Field scrimsVisibility = shadeStateClass.getField("scrimsVisibility");
        Field keyguardShowing = shadeStateClass.getField("keyguardShowing");
        Field dozing = shadeStateClass.getField("dozing");
        Class<?> builderClass = loader.loadClass("android.window.ScreenCapture$LayerCaptureArgs$Builder");
        Class<?> argsClass = loader.loadClass("android.window.ScreenCapture$LayerCaptureArgs");
        Class<?> listenerClass = loader.loadClass("android.window.ScreenCapture$ScreenCaptureListener");
        Class<?> bufferClass = loader.loadClass("android.window.ScreenCapture$ScreenshotHardwareBuffer");
        argsBuilder = builderClass.getConstructor(SurfaceControl.class);
        setCrop = builderClass.getMethod("setSourceCrop", Rect.class);
        setExcludeLayers = builderClass.getMethod("setExcludeLayers", SurfaceControl[].class);
        build = builderClass.getMethod("build");
        listenerConstructor = listenerClass.getConstructor(ObjIntConsumer.class);
        asBitmap = bufferClass.getMethod("asBitmap");
        getHardwareBuffer = bufferClass.getMethod("getHardwareBuffer");
        captureLayers = loader.loadClass("android.window.ScreenCapture")
                .getMethod("captureLayers", argsClass, listenerClass);
        // The first callback resets any State whose current task has the reported id. The second
        // forwards focus changes. Both move the work onto the main thread, where State is changed.
        taskSurfaces = new AppNavigationTaskSurface(loader);
        taskSurfaces.install(installer, id -> main.post(() -> {
            for (State state : states.values()) {
                if (state.task != null && state.task.id == id) state.reset();
            }
        }), taskInfo -> main.post(() -> focusedTaskChanged(taskInfo)));
        new AppNavigationRecentsHooks(loader).install(installer, this::recentsAnimationChanged);

        // proceed() runs first so the view is fully attached before it is sampled. A State left
        // over for the same view is closed so its backing and timers are not leaked. tick() then
        // starts the polling loop.
        installer.hook(NAV, "onAttachedToWindow", chain -> {
            Object result = chain.proceed();
            View view = (View) chain.getThisObject();
            State state = new State(view);
            State old = states.put(view, state);
            if (old != null) old.close();
            state.tick();
            return result;
        });
        // The State is closed before the original detach runs, so the backing is removed and the
        // bar's background restored while the view is still attached.
        installer.hook(NAV, "onDetachedFromWindow", chain -> {
            State state = states.remove(chain.getThisObject());
            if (state != null) state.close();
            return chain.proceed();
        });
        installer.hook(SHADE_WINDOW, "apply", chain -> {
            Object state = chain.getArg(0);
            boolean currentlyKeyguardOrDozing = keyguardShowing.getBoolean(state) || dozing.getBoolean(state);
            boolean wasKeyguardOrDozing = keyguardOrDozing;
            keyguardOrDozing = currentlyKeyguardOrDozing;
            // The full teardown runs on the first apply that enters keyguard or doze. It also runs
            // while recents is still cached, which drops that cache. Later applies while already
            // locked do nothing here.
            if (currentlyKeyguardOrDozing) {
                if (recentsCached || !wasKeyguardOrDozing) {
                    recentsCached = false;
                    recentsRunning = false;
                    for (State item : states.values()) {
                        main.removeCallbacks(item.tick);
                        item.reset();
                    }
                }
            } else if (wasKeyguardOrDozing && enabled()) {
                for (State item : states.values()) {
                    item.stableCount = 0;
                    item.scheduleSample(UNLOCK_RESUME_DELAY_MS);
                }
            }
            // The shade counts as visible if any panel, QS expansion, blur or scrim is showing.
            // While it is visible, the applyDarkIntensity hook leaves the platform's value alone.
            boolean visible = panelVisible.getBoolean(state)
                    || centerControllerVisible.getBoolean(state)
                    || shadeOrQsExpanded.getBoolean(state)
                    || backgroundBlurRadius.getInt(state) > 0
                    || scrimsVisibility.getInt(state) != 0;
            // Reapplying on every change lets the hook either take over again or fall back to the
            // default. This matters only for bars that currently hold a sampled color.
            if (shadeVisible != visible) {
                shadeVisible = visible;
                for (State item : states.values()) {
                    if (item.color != null) {
                        try {
                            reapplyIntensity.invoke(item.transitions());
                        } catch (ReflectiveOperationException failure) {
                            item.report(failure);
                        }
                    }
                }
            }
            return chain.proceed();
        }, new Class[]{shadeStateClass});
        // Replaces the requested intensity with one taken from the sampled color: luminance above
        // 0.5 gives 1.0 (dark icons), otherwise 0.0. For example, white (luminance 1.0) gives 1.0
        // and black gives 0.0. It falls through when the feature is off, the shade is visible,
        // recents is cached or no color has been sampled.
        installer.hook(TRANSITIONS, "applyDarkIntensity", chain -> {
            if (!enabledCache || shadeVisible || recentsCached || states.isEmpty()) return chain.proceed();
            View view = (View) transitionsViewField.get(chain.getThisObject());
            State state = states.get(view);
            if (state == null || state.color == null) return chain.proceed();
            return chain.proceed(new Object[]{Color.luminance(state.color) > 0.5F ? 1.0F : 0.0F});
        }, new Class[]{float.class});
        preferences.registerOnSharedPreferenceChangeListener(changes);
        log.accept("SystemUI application task navigation surface hooks registered", null);
    }

    private boolean enabled() {
        return enabledCache && !allowedPackages.isEmpty();
    }

    /**
     * Entering recents marks the cache at once, so worker results are dropped, and restores the
     * bars on the main thread. Leaving recents rechecks the focused task after a settle delay.
     * recentsRunning is already false by then, so focusedTaskChanged will not ignore it.
     */
    private void recentsAnimationChanged(boolean running) {
        recentsRunning = running;
        if (running) {
            recentsCached = true;
            main.post(this::cacheForRecents);
            return;
        }
        // Revalidate the focused task after the Recents gesture settles.
        main.postDelayed(() -> {
            try {
                ActivityManager.RunningTaskInfo focused = taskSurfaces.focusedTask();
                if (focused != null) focusedTaskChanged(focused);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                log.accept("Cannot resolve focused task after recents animation", failure);
            }
        }, RECENTS_FOCUS_SETTLE_MS);
    }

    /**
     * The recheck is needed because this runs from a post, and the cache may have been cleared
     * before it ran. Polling stops and requests are cancelled. Only the bar's own background is
     * restored: the backing surface and color are kept, so focusedTaskChanged can reuse them if
     * the same task returns.
     */
    private void cacheForRecents() {
        if (!recentsCached) return;
        for (State state : states.values()) {
            main.removeCallbacks(state.tick);
            state.cancelRequests();
            state.restoreNavigationBackground();
            try {
                // recentsCached is set, so the hook falls through and the bar gets the platform's
                // own intensity back.
                reapplyIntensity.invoke(state.transitions());
            } catch (ReflectiveOperationException failure) {
                state.report(failure);
            }
        }
    }

    /**
     * There are three cases. Focus on the overview host enters the cached state. Focus elsewhere
     * while not cached just triggers a quick resample. Focus elsewhere after recents leaves the
     * cache and, for each bar, either reuses or discards its kept backing.
     */
    private void focusedTaskChanged(ActivityManager.RunningTaskInfo taskInfo) {
        if (recentsRunning) return;
        try {
            boolean overviewHost = taskSurfaces.isOverviewHost(taskInfo);
            boolean wasCached = recentsCached;
            if (overviewHost) {
                if (!wasCached) {
                    recentsCached = true;
                    cacheForRecents();
                }
                return;
            }
            // There is no cache to restore, so every bar is simply sampled again soon with a fresh
            // stable count.
            if (!wasCached) {
                if (enabled() && !keyguardOrDozing) {
                    for (State state : states.values()) {
                        state.stableCount = 0;
                        state.scheduleSample(SAMPLE_INTERVAL_MS);
                    }
                }
                return;
            }
            recentsCached = false;
            for (State state : states.values()) {
                state.stableCount = 0;
                // The kept backing is reused only if the newly focused task is the same one the
                // State still holds, its surface is valid, and its top package is still allowed.
                boolean liveTask = state.task != null
                        && state.task.id == taskInfo.taskId
                        && state.task.surface.isValid()
                        && enabled()
                        && taskInfo.topActivity != null
                        && allowedPackages.contains(taskInfo.topActivity.getPackageName());
                if (liveTask) {
                    // The background is cleared again only if a backing and color survived.
                    // Reapplying then lets the hook apply the kept color straight away.
                    if (state.backing != null && state.color != null) state.clearNavigationBackground();
                    reapplyIntensity.invoke(state.transitions());
                } else {
                    state.reset();
                }
                // stableCount is 0 here, so the next poll runs after the fast 50 ms interval.
                state.scheduleSample();
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            log.accept("Cannot restore application navigation after recents", failure);
        }
    }

    /**
     * Per-view state machine that runs poll, task check, capture and apply. Its fields are changed
     * on the main thread. The volatile ones are also read from the workers to drop stale work.
     */
    private final class State {
        final View view;
        /**
         * Kept as one Runnable instance so main.removeCallbacks can cancel exactly the queued
         * poll.
         */
        final Runnable tick = this::tick;
        final int[] locationScratch = new int[2];
        /**
         * Cleared by close(); both workers read it to stop work for a detached view.
         */
        volatile boolean attached = true;
        /**
         * True while a capture is in flight. checkTask will not start a second capture and only
         * drops a target from another task.
         */
        boolean pending;
        /**
         * True while a task lookup is in flight. tick() skips starting another lookup but keeps
         * rescheduling.
         */
        boolean checkingTask;
        /**
         * Bumped by cancelRequests(). Each async step carries the value it started with and gives
         * up if it has changed.
         */
        volatile int generation;
        /**
         * Token for the capture currently expected; activeTask below does the same for task
         * lookups. Timeouts and callbacks compare against these tokens.
         */
        volatile long activeCapture;
        volatile long activeTask;
        Runnable captureTimeout;
        Runnable taskTimeout;
        Object captureListener;
        AppNavigationTaskSurface.Target task;
        /**
         * backingColor, backingFrame and backingTaskBounds record what was last drawn, so
         * updateBacking can skip identical redraws.
         */
        SurfaceControl backing;
        Integer backingColor;
        Rect backingFrame;
        Rect backingTaskBounds;
        /**
         * Last sampled color. A non-null value makes the applyDarkIntensity hook override
         * intensity; null means the default applies.
         */
        Integer color;
        Drawable originalBackground;
        boolean backgroundCleared;
        /**
         * Capture geometry for the bar's current position and size; it is rebuilt whenever either
         * changes.
         */
        NavigationSampling sampling;
        /**
         * Capped at 8. A value of 4 or more switches polling to the idle interval.
         */
        int stableCount;
        boolean errorLogged;
        /**
         * Reused on the worker thread across captures. It grows when a larger capture needs more
         * room and never shrinks.
         */
        int[] pixelBuffer;
        KeyguardManager cachedKeyguard;
        ActivityManager cachedActivityManager;

        State(View view) {
            this.view = view;
            cachedKeyguard = view.getContext().getSystemService(KeyguardManager.class);
            cachedActivityManager = view.getContext().getSystemService(ActivityManager.class);
        }

        /**
         * Each poll either resets the state or starts one asynchronous task lookup, then queues
         * the next poll.
         */
        void tick() {
            if (!attached) return;
            main.removeCallbacks(tick);
            if (!enabled() || keyguardOrDozing) {
                reset();
                return;
            }
            // Returns without rescheduling; the loop restarts only through focusedTaskChanged or
            // the shade hook.
            if (recentsCached) return;
            // Set when the keyguard is locked, so no further poll is queued. Resuming is then left
            // to the unlock path in the shade hook.
            boolean preserveBackingForLock = false;
            try {
                boolean vertical = navVerticalField.getBoolean(view);
                if (!view.isShown() || vertical || view.getDisplay() == null
                        || (cachedKeyguard != null && cachedKeyguard.isKeyguardLocked())) {
                    reset();
                    if (cachedKeyguard != null && cachedKeyguard.isKeyguardLocked()) {
                        preserveBackingForLock = true;
                    }
                } else if (!checkingTask) {
                    view.getLocationOnScreen(locationScratch);
                    // A bar at y ≤ 1 or with no size is treated as unusable for sampling.
                    if (locationScratch[1] <= 1 || view.getWidth() <= 0 || view.getHeight() <= 0) {
                        reset();
                    } else {
                        // If the bar has moved or resized, new geometry is built and the stable
                        // count starts over, so sampling speeds up again.
                        if (sampling == null || !sampling.matches(locationScratch[0], locationScratch[1],
                                view.getWidth(), view.getHeight())) {
                            sampling = new NavigationSampling(locationScratch[0], locationScratch[1],
                                    view.getWidth(), view.getHeight());
                            stableCount = 0;
                        }
                        ensureWorkers();
                        NavigationSampling current = sampling;
                        int displayId = view.getDisplay().getDisplayId();
                        int currentGeneration = generation;
                        checkingTask = true;
                        // Each lookup gets its own token. The timeout below resets the state if
                        // this exact lookup has not answered within 750 ms.
                        long currentTask = ++activeTask;
                        taskTimeout = () -> {
                            if (checkingTask && currentTask == activeTask && !recentsCached) reset();
                        };
                        main.postDelayed(taskTimeout, 750L);
                        worker.post(() -> checkTask(current, displayId, currentGeneration, currentTask));
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                report(failure);
                reset();
            }
            if (!preserveBackingForLock) scheduleSample();
        }

        /**
         * For example, a stableCount of 3 polls again in 50 ms, while 4 or more waits 250 ms.
         */
        void scheduleSample() {
            scheduleSample(stableCount >= 4 ? IDLE_SAMPLE_INTERVAL_MS : SAMPLE_INTERVAL_MS);
        }

        /**
         * The queued poll is removed first, so at most one tick is ever pending for this State.
         */
        void scheduleSample(long delayMs) {
            main.removeCallbacks(tick);
            if (attached && enabled() && !recentsCached && !keyguardOrDozing) main.postDelayed(tick, delayMs);
        }

        /**
         * Runs on worker. It finds the top running task, and only if that task's top package is
         * allowed and on this display does it resolve a target for the bar's crop.
         */
        void checkTask(NavigationSampling current, int displayId, int currentGeneration, long taskGeneration) {
            if (!attached || currentGeneration != generation || taskGeneration != activeTask
                    || recentsCached || keyguardOrDozing) return;
            try {
                List<ActivityManager.RunningTaskInfo> runningTasks = cachedActivityManager == null
                        ? null : cachedActivityManager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo top = runningTasks == null || runningTasks.isEmpty()
                        ? null : runningTasks.get(0);
                boolean topAllowed = top != null
                        && top.topActivity != null
                        && taskDisplayIdField.getInt(top) == displayId
                        && allowedPackages.contains(top.topActivity.getPackageName());
                // Crop in screen coordinates taken from the sampling geometry; startCapture
                // converts the same rectangle into task-local coordinates.
                Rect crop = new Rect(current.left, current.captureTop, current.left + current.width,
                        current.captureTop + current.captureHeight);
                AppNavigationTaskSurface.Target target = topAllowed
                        ? taskSurfaces.find(top, displayId, crop)
                        : null;
                // Until it is adopted, the target belongs to this callback, so every early exit
                // below closes it.
                main.post(() -> {
                    if (taskGeneration != activeTask) {
                        if (target != null) target.close();
                        return;
                    }
                    if (taskTimeout != null) main.removeCallbacks(taskTimeout);
                    taskTimeout = null;
                    checkingTask = false;
                    if (!attached || currentGeneration != generation || !enabled() || recentsCached) {
                        if (target != null) target.close();
                        return;
                    }
                    // With no allowed target, the miss counts toward stability. After four misses
                    // the polling slows to 250 ms while some other app is in front.
                    if (target == null) {
                        stableCount = Math.min(stableCount + 1, 8);
                        reset();
                        return;
                    }
                    boolean adopted = false;
                    try {
                        boolean sameTask = taskSurfaces.same(task, target);
                        // A capture is still in flight. A different task means everything is
                        // dropped; the same task means this target is simply closed in finally.
                        if (pending) {
                            if (!sameTask) reset();
                            return;
                        }
                        // Switching tasks removes the backing drawn into the old task before the
                        // new target replaces it.
                        if (!sameTask) hideBacking();
                        if (task != null) task.close();
                        task = target;
                        // Marks the hand-over of ownership to task, so finally does not close the
                        // adopted target.
                        adopted = true;
                        startCapture(current, currentGeneration);
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        report(failure);
                        reset();
                    } finally {
                        if (!adopted) target.close();
                    }
                });
            } catch (ReflectiveOperationException | RuntimeException failure) {
                report(failure);
                main.post(() -> {
                    if (taskGeneration == activeTask && !recentsCached) reset();
                });
            }
        }

        /**
         * The capture thread gets its own copies of the surfaces, and sample() releases them in
         * every path.
         */
        void startCapture(NavigationSampling current, int currentGeneration) throws ReflectiveOperationException {
            SurfaceControl mirror = taskSurfaces.copy(task.surface);
            SurfaceControl excluded = null;
            try {
                // The backing is excluded from the capture, so the sample reflects the app's
                // pixels rather than the color already painted under the bar.
                if (backing != null) excluded = taskSurfaces.copy(backing);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                mirror.release();
                throw failure;
            }
            Rect sourceCrop = new Rect(current.left, current.captureTop,
                    current.left + current.width, current.captureTop + current.captureHeight);
            // Moves the crop into the task's coordinates. For example, with task bounds starting
            // at (100, 0), a crop left of 100 becomes 0.
            sourceCrop.offset(-task.bounds.left, -task.bounds.top);
            SurfaceControl capturedSurface = mirror;
            SurfaceControl excludedSurface = excluded;
            pending = true;
            long captureGeneration = ++activeCapture;
            captureTimeout = () -> {
                if (pending && activeCapture == captureGeneration && !recentsCached) reset();
            };
            main.postDelayed(captureTimeout, 750L);
            captureWorker.post(() -> sample(current, sourceCrop, capturedSurface, excludedSurface,
                    currentGeneration, captureGeneration));
        }

        /**
         * Runs on captureWorker. It builds the capture arguments and issues captureLayers. The
         * listener then decodes on worker and applies the result on main, each step checking the
         * tokens again.
         */
        void sample(NavigationSampling current, Rect sourceCrop, SurfaceControl capturedSurface,
                    SurfaceControl excludedSurface, int currentGeneration, long captureGeneration) {
            try {
                if (!attached || currentGeneration != generation || captureGeneration != activeCapture
                        || recentsCached) return;
                Object builder = argsBuilder.newInstance(capturedSurface);
                setCrop.invoke(builder, sourceCrop);
                if (excludedSurface != null) {
                    setExcludeLayers.invoke(builder, (Object) new SurfaceControl[]{excludedSurface});
                }
                // The capture result can arrive on any thread, so decoding is moved onto worker.
                ObjIntConsumer<Object> callback = (buffer, status) -> worker.post(() -> {
                    Integer sampled = null;
                    boolean captureSucceeded = false;
                    Bitmap hardwareBitmap = null;
                    Bitmap bitmap = null;
                    HardwareBuffer hardwareBuffer = null;
                    try {
                        if (buffer != null) {
                            // The hardware buffer is taken even when the result is stale, so
                            // finally can close it.
                            hardwareBuffer = (HardwareBuffer) getHardwareBuffer.invoke(buffer);
                            if (status == 0 && attached && currentGeneration == generation
                                    && captureGeneration == activeCapture && !recentsCached) {
                                hardwareBitmap = (Bitmap) asBitmap.invoke(buffer);
                                if (hardwareBitmap != null) {
                                    // Hardware bitmaps do not allow getPixels, so a software
                                    // ARGB_8888 copy is read instead.
                                    bitmap = hardwareBitmap.copy(Bitmap.Config.ARGB_8888, false);
                                    // A capture whose size differs from the requested crop leaves
                                    // captureSucceeded false, and the main thread then resets the
                                    // state.
                                    if (bitmap.getWidth() == current.width
                                            && bitmap.getHeight() == current.captureHeight) {
                                        // For example, a bar 1080 wide with a captureHeight of 4
                                        // needs 4320 ints; the buffer is reallocated only if it is
                                        // smaller than that.
                                        int required = current.width * current.captureHeight;
                                        int[] pixels = pixelBuffer;
                                        if (pixels == null || pixels.length < required) {
                                            pixels = new int[required];
                                            pixelBuffer = pixels;
                                        }
                                        bitmap.getPixels(pixels, 0, current.width, 0, 0,
                                                current.width, current.captureHeight);
                                        sampled = current.sample(pixels, current.width);
                                        captureSucceeded = true;
                                    }
                                }
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        report(failure);
                    } finally {
                        if (bitmap != null) bitmap.recycle();
                        if (hardwareBitmap != null) hardwareBitmap.recycle();
                        if (hardwareBuffer != null) hardwareBuffer.close();
                    }
                    Integer result = sampled;
                    boolean successful = captureSucceeded;
                    main.post(() -> {
                        // A stale capture is ignored completely, so it cannot clear the flags of a
                        // newer one.
                        if (captureGeneration != activeCapture) return;
                        if (captureTimeout != null) main.removeCallbacks(captureTimeout);
                        captureTimeout = null;
                        captureListener = null;
                        pending = false;
                        if (!attached || currentGeneration != generation || !enabled() || recentsCached) return;
                        int[] currentLocation = new int[2];
                        view.getLocationOnScreen(currentLocation);
                        // The bar moved while the capture was running, so the sample may be for
                        // the wrong rows.
                        if (!current.matches(currentLocation[0], currentLocation[1],
                                view.getWidth(), view.getHeight())) {
                            reset();
                        } else if (!successful) {
                            reset();
                        } else if (result == null) {
                            hideBacking();
                        } else {
                            try {
                                updateBacking(result);
                            } catch (ReflectiveOperationException | RuntimeException failure) {
                                report(failure);
                                reset();
                                return;
                            }
                            // A new color resets the stable count and applies its intensity
                            // directly. A repeated color moves polling toward the idle interval.
                            if (!result.equals(color)) {
                                stableCount = 0;
                                color = result;
                                try {
                                    applyIntensity.invoke(transitions(),
                                            Color.luminance(result) > 0.5F ? 1.0F : 0.0F);
                                } catch (ReflectiveOperationException failure) {
                                    report(failure);
                                }
                            } else {
                                stableCount = Math.min(stableCount + 1, 8);
                            }
                        }
                    });
                });
                captureListener = listenerConstructor.newInstance(callback);
                int result = (Integer) captureLayers.invoke(null, build.invoke(builder), captureListener);
                // A non-zero return from captureLayers means the request failed, so the state is
                // reset if this capture is still current.
                if (result != 0) main.post(() -> {
                    if (captureGeneration == activeCapture && !recentsCached) reset();
                });
            } catch (ReflectiveOperationException | RuntimeException failure) {
                report(failure);
                main.post(() -> {
                    if (captureGeneration == activeCapture && !recentsCached) reset();
                });
            } finally {
                capturedSurface.release();
                if (excludedSurface != null) excludedSurface.release();
            }
        }

        Object transitions() throws ReflectiveOperationException {
            return navTransitionsField.get(view);
        }

        /**
         * Throws when the task surface is gone so the caller resets. Returns without drawing if
         * the bar has no size or sits at the top edge.
         */
        void updateBacking(int color) throws ReflectiveOperationException {
            if (task == null || !task.surface.isValid()) {
                throw new IllegalStateException("Application task surface disappeared");
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (view.getWidth() <= 0 || view.getHeight() <= 0 || location[1] <= 0) return;
            // The frame starts one pixel above the bar. For example, a bar at (0, 2316) of size
            // 1080×84 gives (0, 2315, 1080, 2400).
            Rect frame = new Rect(location[0], location[1] - 1,
                    location[0] + view.getWidth(), location[1] + view.getHeight());
            // Redraws only when the color, the frame or the task bounds differ from the last draw;
            // the surface is created on first use.
            if (backing == null || !Integer.valueOf(color).equals(backingColor)
                    || !frame.equals(backingFrame) || !task.bounds.equals(backingTaskBounds)) {
                if (backing == null) backing = taskSurfaces.createBacking(task);
                taskSurfaces.draw(backing, task, frame, color);
                backingColor = color;
                backingFrame = frame;
                // A copy is stored so later changes to task.bounds are still detected by the
                // comparison above.
                backingTaskBounds = new Rect(task.bounds);
            }
            clearNavigationBackground();
        }

        void clearNavigationBackground() {
            // Guarded so a repeat call does not overwrite the saved original with the null already
            // set.
            if (backgroundCleared) return;
            originalBackground = view.getBackground();
            backgroundCleared = true;
            // Let the backing surface show through the navigation bar.
            view.setBackground(null);
        }

        /**
         * Removes the backing surface, forgets what was drawn and restores the bar's background. A
         * removal failure is reported but does not stop the cleanup.
         */
        void restoreBacking() {
            if (backing != null) {
                try {
                    AppNavigationTaskSurface.remove(backing);
                } catch (RuntimeException failure) {
                    report(failure);
                }
                backing = null;
            }
            backingColor = null;
            backingFrame = null;
            backingTaskBounds = null;
            restoreNavigationBackground();
        }

        void restoreNavigationBackground() {
            if (!backgroundCleared) return;
            // Only restore when no other background has been set meanwhile.
            if (view.getBackground() == null) view.setBackground(originalBackground);
            originalBackground = null;
            backgroundCleared = false;
        }

        /**
         * Bumps every token, so each in-flight lookup, capture and callback drops its result. It
         * also cancels both timeouts but leaves the queued poll alone.
         */
        void cancelRequests() {
            generation++;
            activeCapture++;
            activeTask++;
            if (taskTimeout != null) main.removeCallbacks(taskTimeout);
            taskTimeout = null;
            checkingTask = false;
            if (captureTimeout != null) main.removeCallbacks(captureTimeout);
            captureTimeout = null;
            captureListener = null;
            pending = false;
        }

        /**
         * Cancels work, removes the backing and override, and releases the task target.
         */
        void reset() {
            cancelRequests();
            hideBacking();
            if (task != null) {
                task.close();
                task = null;
            }
        }

        /**
         * Intensity is reapplied only when a color was active, so the platform value returns
         * without extra calls.
         */
        void hideBacking() {
            restoreBacking();
            if (color == null) return;
            color = null;
            try {
                reapplyIntensity.invoke(transitions());
            } catch (ReflectiveOperationException failure) {
                report(failure);
            }
        }

        /**
         * Clearing attached first makes the workers stop; the queued poll is removed before the
         * reset.
         */
        void close() {
            attached = false;
            main.removeCallbacks(tick);
            reset();
        }

        /**
         * Logs only the first failure for each State, so a failure that repeats on every poll does
         * not flood the log.
         */
        void report(Throwable failure) {
            if (!errorLogged) {
                errorLogged = true;
                log.accept("Cannot sample application navigation background in SystemUI", failure);
            }
        }
    }
}
