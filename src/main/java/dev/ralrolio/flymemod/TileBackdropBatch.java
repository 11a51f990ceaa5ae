/*
 * Batches many per-tile backdrop effect regions of a window into a few effect regions, each drawn
 * by one generated AGSL shader with MAX_TILES tile slots. A window may use batching only after a
 * warmup, which runs in this order: compile the shader on a worker thread while the shade is idle,
 * draw it once through a forced, nearly invisible region, and wait for a signaled present fence
 * before moving the window to READY. The first window to finish publishes its program to a shared
 * cache, and every other window adopts that program without compiling. The hooks in install()
 * report window discovery, panel state, expansion fractions and touches, which feed the idle
 * check. compose() then rewrites each READY window's region list every frame, using tile geometry
 * bound by callers or parsed from each tile's uniform parcel.
 */
package dev.ralrolio.flymemod;

import android.graphics.Rect;
import android.graphics.RuntimeShader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SyncFence;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Owns the runtime-batched tile shader, its background compilation, warmup and presentation. */
final class TileBackdropBatch {
    // Tile slots per batched shader.
    static final int MAX_TILES = 12;
    /**
     * Tiles are culled in groups of four, so rounding up gives one group bounding box per four
     * slots: 12 tiles give (12 + 3) / 4 = 3 groups, and 13 would give 4.
     */
    private static final int GROUP_COUNT = (MAX_TILES + 3) / 4;
    /**
     * Number of batches a window holds as soon as it becomes READY, so compose() finds up to
     * PREALLOC_BATCHES * MAX_TILES = 36 tile slots without creating drawables.
     */
    private static final int PREALLOC_BATCHES = 3;
    /**
     * Bits packed into the w component of each tile's param vector. The shader reads them back
     * with mod(flags, 2.0) for smooth and mod(floor(flags * 0.5), 2.0) for hole. FLAG_NOTIF is 4,
     * so any flags value of 4.0 or more marks a notification tile and selects the notification
     * saturation.
     */
    private static final int FLAG_SMOOTH = 1, FLAG_HOLE = 2, FLAG_NOTIF = 4;
    /**
     * Generated once at class initialization. The same text is validated with RuntimeShader and
     * then passed to createEffect, so all windows and all batches share one program source.
     */
    static final String SHADER = shader(MAX_TILES);

    /**
     * Set of effect ids, owned by the caller, that mark tile regions. compose() and nativeOnly()
     * strip every region whose id is in it, and the warmup adds the base and media layer ids it
     * creates.
     */
    private final Set<Long> tileIds;
    /**
     * Fallback geometry, parsed from a region's own uniform parcel when no Tile was bound to that
     * region. It is keyed weakly by region and used only from populateBatch, which runs under the
     * instance lock.
     */
    private final Map<Object, Tile> tiles = new WeakHashMap<>();
    // Tiles are bound to their drawable first, then to the region created for that drawable.
    private final Map<Object, Tile> drawableTiles =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Wrapped in a synchronized map because bindTile and bindRegion do not take the instance lock.
     * populateBatch looks here first, so a bound tile takes precedence over a parsed one.
     */
    private final Map<Object, Tile> regionTiles =
            Collections.synchronizedMap(new WeakHashMap<>());
    // Per-dispatch scratch buffers, reused across consecutive compose() calls so the
    // hot path runs without allocating.
    private boolean[] ownedFlagsBuf = new boolean[32];
    /**
     * The scratch buffers only grow, and only when a frame has more regions or owned regions than
     * they can hold.
     */
    private int[] ownedIndicesBuf = new int[32];
    /**
     * One slot per batch region emitted in the current compose() call.
     */
    private Object[] emittedRegionsBuf = new Object[4];
    private final Consumer<String> trace;
    /**
     * Receives a message with its cause. fail() and restoreNative() report through it.
     */
    private final BiConsumer<String, Throwable> error;
    /**
     * Every reflective handle is resolved in the constructor, which throws if any is missing, so a
     * constructed instance always holds all of them.
     */
    private final Field expandedFraction;
    private final Method barState;
    /**
     * Transaction-level handles used by the warmup draw: read a root's surface, set regions on it,
     * listen for completion, read the present fence and latch time, and attach a transaction to a
     * root's next draw.
     */
    private final Method surfaceControl, setRegions, completed, presentFence, latchTime, applyOnDraw;
    private final Class<?> regionClass;
    private final Method createEffect, createDrawable;
    private final Field id, rect, alpha;
    /**
     * The Parcel a region sends its uniforms in. Both the warmup and populateBatch empty it and
     * then refill it through writeUniforms.
     */
    private final Field uniforms;
    private final Constructor<?> regionConstructor;
    private final Method writeUniforms;
    /**
     * drawableRect is the drawable's own Rect object. vectorMap is its float4 uniform map, into
     * which Batch registers its arrays.
     */
    private final Field drawableRect, scalarMap, vectorMap;

    /**
     * All phase changes after compilation happen on this main-thread handler, including those made
     * by fail() and by the presentation callback.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Shader compilation runs off the main thread; only the presentation callback
    // hands its result back to the main thread.
    private final ExecutorService compiler = Executors.newSingleThreadExecutor(runnable -> {
        // The single worker compiles shaders and also runs the transaction-completed listener, so
        // the blocking fence wait of up to eight seconds happens here and not on the main thread.
        Thread worker = new Thread(runnable, "FlymeMod-shader-warmup");
        // Daemon, so the worker never keeps the process alive on its own.
        worker.setDaemon(true);
        return worker;
    });
    /**
     * Until a caller sets it, this returns false, and schedule() then never starts a warmup.
     */
    private BooleanSupplier requested = () -> false;
    /**
     * Run on the main thread when a warmup becomes READY, after other windows have adopted the
     * program.
     */
    private Runnable refresh = () -> {};

    /** Warmup state for each window root. */
    private final Map<Object, Warmup> warmups = new WeakHashMap<>();
    // Compiled shaders, shared by capacity across every window.
    private final ShaderWarmupCache<CompiledProgram> programs = new ShaderWarmupCache<>();
    /**
     * Set by the panel inflate hook and held weakly. windowIdle() reports not idle while it is
     * empty.
     */
    private WeakReference<Object> panelOwner = new WeakReference<>(null);
    private float centerFraction;
    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP or ACTION_CANCEL. canCompile refuses to compile
     * while it is true.
     */
    private boolean touching;
    /**
     * Uptime in milliseconds until which the shade counts as recently touched. Every touch event
     * pushes it to one second after that event.
     */
    private long quietUntil;
    /**
     * Only one compile-and-present pipeline runs at a time across all windows. The flag is set
     * under the lock before compiling and cleared on every exit: rejection, stale result, failure,
     * timeout and completed presentation.
     */
    private boolean compilationInFlight;

    /**
     * Resolves all handles up front. Any missing class, field or method throws
     * ReflectiveOperationException, so callers get either a fully wired instance or none.
     */
    TileBackdropBatch(ClassLoader classLoader, Set<Long> tileIds, Consumer<String> trace,
            BiConsumer<String, Throwable> error) throws ReflectiveOperationException {
        this.tileIds = tileIds;
        this.trace = trace;
        this.error = error;
        Class<?> viewRoot = classLoader.loadClass("android.view.ViewRootImpl");
        Class<?> panel = classLoader.loadClass("com.android.systemui.shade.NotificationPanelViewController");
        expandedFraction = panel.getDeclaredField("mExpandedFraction");
        expandedFraction.setAccessible(true);
        barState = panel.getMethod("getBarState");
        surfaceControl = viewRoot.getMethod("getSurfaceControl");
        // The region-array parameter type is found as the class of a zero-length array of the
        // region class, which is how reflection names an array type.
        setRegions = SurfaceControl.Transaction.class.getMethod("setFlymeEffectRegions",
                SurfaceControl.class,
                Array.newInstance(classLoader.loadClass(
                        "com.android.internal.graphics.drawable.FlymeEffectDrawable$FlymeEffectRegion"),
                        0).getClass());
        completed = SurfaceControl.Transaction.class.getMethod("addTransactionCompletedListener",
                Executor.class, java.util.function.Consumer.class);
        presentFence = classLoader.loadClass("android.view.SurfaceControl$TransactionStats")
                .getMethod("getPresentFence");
        latchTime = classLoader.loadClass("android.view.SurfaceControl$TransactionStats")
                .getMethod("getLatchTimeNanos");
        applyOnDraw = viewRoot.getMethod("applyTransactionOnDraw", SurfaceControl.Transaction.class);
        Class<?> drawable = classLoader.loadClass(
                "com.android.internal.graphics.drawable.FlymeEffectDrawable");
        regionClass = classLoader.loadClass(drawable.getName() + "$FlymeEffectRegion");
        createEffect = viewRoot.getMethod("createFlymeEffect", String.class);
        createDrawable = viewRoot.getMethod("createFlymeEffectDrawable", long.class);
        id = regionClass.getField("flymeEffectId");
        rect = regionClass.getField("rect");
        alpha = regionClass.getField("alpha");
        uniforms = regionClass.getField("mUniforms");
        // The region constructor takes a drawable and is private, so it is opened here. Batch uses
        // it to create the region that carries the drawable's uniforms.
        regionConstructor = regionClass.getDeclaredConstructor(drawable);
        regionConstructor.setAccessible(true);
        // writeUniforms serializes the drawable's uniform maps into the region's parcel. It is
        // called after every change to a batch's arrays.
        writeUniforms = regionClass.getDeclaredMethod("writeUniforms", drawable);
        writeUniforms.setAccessible(true);
        drawableRect = drawable.getDeclaredField("mRect");
        drawableRect.setAccessible(true);
        scalarMap = drawable.getDeclaredField("mFloatUniforms");
        scalarMap.setAccessible(true);
        vectorMap = drawable.getDeclaredField("mFloat4Uniforms");
        vectorMap.setAccessible(true);
    }

    /**
     * The key is not read. Any settings change dirties every batch, so the next compose rewrites
     * their uniform parcels.
     */
    synchronized void settingsChanged(Object settingsKey) {
        markDirty();
    }

    /**
     * Sets dirty on every listed batch and on the active one. A dirty batch makes populateBatch
     * rewrite its parcel even when no uniform value changed.
     */
    synchronized void markDirty() {
        for (Warmup warmup : warmups.values()) {
            for (Batch current : warmup.batches) current.dirty = true;
            if (warmup.batch != null) warmup.batch.dirty = true;
        }
    }

    /**
     * Records the tile against the drawable only. bindRegion must follow, because populateBatch
     * looks tiles up by region.
     */
    void bindTile(Object drawable, Tile tile) {
        if (drawable != null && tile != null) drawableTiles.put(drawable, tile);
    }

    /**
     * Does nothing if no tile was bound to the drawable, so that region later falls back to
     * geometry parsed from its own parcel.
     */
    void bindRegion(Object drawable, Object region) {
        if (drawable == null || region == null) return;
        Tile tile = drawableTiles.get(drawable);
        if (tile != null) regionTiles.put(region, tile);
    }

    void setRequested(BooleanSupplier requested) {
        this.requested = requested;
    }

    void setRefresh(Runnable refresh) {
        this.refresh = refresh;
    }

    /**
     * Registers four hooks. Only the first calls observe(); the other three record the panel, the
     * control center fraction and touch state for the idle check.
     */
    void install(SignalHooks.Installer installer) {
        installer.hook("android.view.ViewRootImpl", "setView", chain -> {
            // The original setView runs first, so the root already has its view before observe()
            // creates drawables on it.
            Object result = chain.proceed();
            WindowManager.LayoutParams attrs = (WindowManager.LayoutParams) chain.getArg(1);
            // A window is observed if any one of three things matches: its layout type is the
            // status bar, its title is StatusBar, or its root view's simple class name is
            // StatusBarWindowView.
            if (attrs.type == WindowManager.LayoutParams.TYPE_STATUS_BAR
                    || "StatusBar".contentEquals(attrs.getTitle())
                    || chain.getArg(0).getClass().getSimpleName().equals("StatusBarWindowView")) {
                Object root = chain.getThisObject();
                observe(root, (View) chain.getArg(0));
                synchronized (TileBackdropBatch.this) {
                    Warmup warmup = warmups.get(root);
                    // Marks the root as an idle warmup host. Every later observe() call
                    // reschedules all hosts, so a waiting host gets another attempt whenever a
                    // window appears.
                    if (warmup != null) warmup.prewarmHost = true;
                    trace.accept("Backdrop idle warmup host discovered: " + attrs.getTitle());
                }
            }
            return result;
        }, View.class, WindowManager.LayoutParams.class, View.class, int.class);

        installer.hook("com.android.systemui.shade.NotificationPanelViewController",
                "onFinishInflate", chain -> {
                    Object result = chain.proceed();
                    // Keeps the latest inflated panel controller. windowIdle() reads its bar state
                    // and expanded fraction through reflection.
                    panelOwner = new WeakReference<>(chain.getThisObject());
                    return result;
                });

        installer.hook("com.flyme.systemui.controlcenter.phone.CenterController",
                "setExpandedFraction", chain -> {
                    // Recorded before the original method runs, and read only later by
                    // windowIdle().
                    centerFraction = (Float) chain.getArg(0);
                    return chain.proceed();
                }, float.class);

        installer.hook("com.android.systemui.shade.NotificationShadeWindowView",
                "dispatchTouchEvent", chain -> {
                    int action = ((MotionEvent) chain.getArg(0)).getActionMasked();
                    // Only DOWN, UP and CANCEL change touching. Every event, moves included, still
                    // extends quietUntil.
                    if (action == MotionEvent.ACTION_DOWN) touching = true;
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        touching = false;
                    }
                    quietUntil = SystemClock.uptimeMillis() + 1000;
                    return chain.proceed();
                }, MotionEvent.class);
    }

    /**
     * Creates the window's Warmup the first time its root is seen, then tries to attach a cached
     * program and, failing that, queues an idle warmup. Calling it again for a known root only
     * repeats the adopt and schedule steps.
     */
    synchronized void observe(Object root, View view) {
        Warmup state = warmups.get(root);
        if (state == null) {
            state = new Warmup(root, view);
            warmups.put(root, state);
            Warmup observed = state;
            // Drop the warmup and its cached batches once the view leaves its window.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    synchronized (TileBackdropBatch.this) {
                        Object owner = observed.root.get();
                        if (owner != null) {
                            warmups.remove(owner);
                            // Clears the prepare() fast path so it no longer returns a batch for
                            // the detached root.
                            if (lastReadyRoot == owner) {
                                lastReadyRoot = null;
                                lastReadyBatch = null;
                            }
                        }
                        observed.gate.invalidate();
                        observed.phase = Phase.FAILED;
                        clearPatch(observed);
                        if (observed.prepared != null) compilationInFlight = false;
                        observed.prepared = null;
                        observed.batch = null;
                        observed.batches.clear();
                    }
                    // The listener removes itself, so the view keeps no reference to this warmup.
                    detached.removeOnAttachStateChangeListener(this);
                }
            });
        }
        adopt(root, state);
        schedule(state);
        // schedule() ignores hosts that already have an attempt queued, so rescheduling all hosts
        // posts no duplicates.
        for (Warmup host : warmups.values()) {
            if (host.prewarmHost) schedule(host);
        }
    }

    /**
     * Runs adopt() and then schedule() for every window. adopt() skips windows that are preparing,
     * presenting or ready, and schedule() also skips failed ones, so only waiting windows, or
     * failed windows that can take a cached program, change.
     */
    synchronized void refreshWarmups() {
        for (Map.Entry<Object, Warmup> entry : warmups.entrySet()) {
            adopt(entry.getKey(), entry.getValue());
            schedule(entry.getValue());
        }
    }

    /** Attach an existing compiled shader to one window's private drawable batches. */
    private void adopt(Object root, Warmup warmup) {
        // A window with a compile, a presentation or a program in place is left alone. A
        // WAITING_IDLE or FAILED window goes straight to READY when the cache holds a program.
        if (warmup.phase == Phase.READY || warmup.phase == Phase.PREPARING
                || warmup.phase == Phase.PRESENTING) return;
        CompiledProgram compiled = programs.find(MAX_TILES);
        // Without a cached program the window is left unchanged, and schedule() decides whether to
        // compile.
        if (compiled == null) return;
        // Takes a new ticket, which makes any callback from an earlier attempt on this window
        // stale. The same ticket is reported presented at the end, since another window already
        // got this program on screen.
        warmup.ticket = warmup.gate.begin();
        try {
            // Drawables are created per root, while the shader id and the base and media effect
            // ids come from the shared program.
            Batch reservation = new Batch(createDrawable.invoke(root, compiled.shaderId), compiled.capacity);
            warmup.prepared = null;
            warmup.baseId = compiled.baseId;
            warmup.mediaId = compiled.mediaId;
            warmup.shaderId = compiled.shaderId;
            warmup.batch = reservation;
            warmup.batches.clear();
            warmup.batches.add(reservation);
            // Fills the list up to PREALLOC_BATCHES. With three batches of twelve slots, up to 36
            // visible tiles compose without creating drawables.
            for (int i = 1; i < PREALLOC_BATCHES; i++) {
                warmup.batches.add(new Batch(createDrawable.invoke(root, compiled.shaderId), compiled.capacity));
            }
            warmup.gate.presented(warmup.ticket);
            warmup.phase = Phase.READY;
            trace.accept("Backdrop window reused idle-compiled GPU shader: capacity="
                    + compiled.capacity);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Uses the ticket stored just above, so the failure is applied only if no newer
            // attempt has started.
            fail(warmup, exception);
        }
    }

    /**
     * Reports not idle whenever the panel controller is unknown or reflection fails. Otherwise
     * ShaderWarmupGate decides from the bar state, the panel's expanded fraction and the control
     * center fraction.
     */
    private boolean windowIdle() {
        Object owner = panelOwner.get();
        if (owner == null) return false;
        try {
            int state = (Integer) barState.invoke(owner);
            return ShaderWarmupGate.windowIdle(state, expandedFraction.getFloat(owner),
                    centerFraction);
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * A view qualifies for the warmup draw only if it is attached, shown in a visible window,
     * hardware accelerated, not fully transparent, wider than 4 pixels and taller than 16. With a
     * height above 16, submit() always places the warmup pixel at y 8.
     */
    private static boolean usable(View view) {
        return view.isAttachedToWindow() && view.isShown() && view.getWindowVisibility() == View.VISIBLE
                && view.isHardwareAccelerated() && view.getWidth() > 4 && view.getHeight() > 16
                && view.getAlpha() > 0f;
    }

    /**
     * Posts at most one pending attempt per window. When a program is already cached it adopts
     * that program instead of compiling.
     */
    private void schedule(Warmup state) {
        // Nothing is scheduled while batching is not requested, while a compiled batch is parked
        // in prepared, or while an attempt for this window is already queued.
        if (!requested.getAsBoolean() || state.prepared != null || state.scheduled) return;
        if (state.phase == Phase.PREPARING || state.phase == Phase.PRESENTING
                || state.phase == Phase.READY || state.phase == Phase.FAILED) return;
        // Another window may already have published a program, so this window is bound to it right
        // away.
        if (programs.find(MAX_TILES) != null) {
            // Bind only the newly discovered display to the already-prepared stable shader.
            Object root = state.root.get();
            if (root != null) adopt(root, state);
            return;
        }
        // Set before posting and cleared first thing in the idle handler, so the retries inside
        // the handler may call schedule() again.
        state.scheduled = true;
        // Wait a second, then try again on the main queue's next idle pass.
        main.postDelayed(() -> Looper.myQueue().addIdleHandler(() -> {
            state.scheduled = false;
            View idleView = state.view.get();
            Object currentRoot = state.root.get();
            // Drops the attempt without rescheduling when batching is off, the phase has moved on,
            // or the view or root is gone or detached. Only a later observe() or refreshWarmups()
            // queues it again.
            if (!requested.getAsBoolean() || state.phase != Phase.WAITING_IDLE
                    || idleView == null || currentRoot == null
                    || !idleView.isAttachedToWindow()) {
                return false;
            }
            // Checked under the lock because another window may have published a program or
            // started compiling since this attempt was posted. While one compile is in flight,
            // this window retries about once a second.
            synchronized (TileBackdropBatch.this) {
                if (programs.find(MAX_TILES) != null) {
                    adopt(currentRoot, state);
                    return false;
                }
                if (compilationInFlight) {
                    schedule(state);
                    return false;
                }
            }
            boolean viewUsable = usable(idleView);
            boolean windowIdle = windowIdle();
            long now = SystemClock.uptimeMillis();
            // canCompile weighs visibility, idleness, touch and quietUntil. While it refuses, the
            // attempt is requeued every second, and the reason is traced only when it changes.
            if (!ShaderWarmupGate.canCompile(viewUsable && windowIdle, touching, now, quietUntil)) {
                String waiting = "visible=" + viewUsable + ", windowIdle=" + windowIdle
                        + ", touching=" + touching;
                if (!waiting.equals(state.waitingReason)) {
                    state.waitingReason = waiting;
                    trace.accept("Backdrop warmup waiting: " + waiting);
                }
                schedule(state);
                return false;
            }
            state.waitingReason = null;
            // A fresh ticket identifies this attempt. submit(), the completion listener, the
            // timeout and fail() all compare against it, so work from an older attempt is ignored.
            state.ticket = state.gate.begin();
            final long warmupTicket = state.ticket;
            // The cache generation is captured as well, so a result compiled against an older
            // generation is discarded in submit() and never published.
            long compileGeneration = programs.generation();
            synchronized (TileBackdropBatch.this) {
                // Checked again under the lock because the idle checks above ran outside it.
                // Claiming the flag and setting PREPARING together keeps a second window from
                // compiling at the same time.
                if (compilationInFlight) {
                    schedule(state);
                    return false;
                }
                compilationInFlight = true;
                state.phase = Phase.PREPARING;
            }
            trace.accept("Backdrop idle shader preparation started: capacity=" + MAX_TILES);

            compiler.execute(() -> {
                try {
                    // Validate the AGSL locally before handing it to Flyme's native compiler.
                    new RuntimeShader(SHADER);
                    // The base and media layer effects are created once per window. Their ids go
                    // into tileIds, so regions using them count as tiles and are stripped from
                    // native lists.
                    if (state.baseId == 0) {
                        state.baseId = (long) createEffect.invoke(currentRoot, LAYER_SHADER);
                        state.mediaId = (long) createEffect.invoke(currentRoot, TileBackdropHooks.MEDIA_SHADER);
                        tileIds.add(state.baseId);
                        tileIds.add(state.mediaId);
                    }
                    long shaderId = (long) createEffect.invoke(currentRoot, SHADER);
                    // A zero id from createEffect means the effect was rejected. If any of the
                    // three ids is zero, the warmup fails.
                    if (shaderId == 0 || state.baseId == 0 || state.mediaId == 0) {
                        throw new IllegalStateException("Flyme rejected idle backdrop shader");
                    }
                    state.shaderId = shaderId;
                    // The drawable and batch are created on the worker, but the batch is handed to
                    // the main thread, where all later phase changes happen.
                    Batch compiledBatch = new Batch(createDrawable.invoke(currentRoot, shaderId), MAX_TILES);
                    main.post(() -> submit(state, compiledBatch, warmupTicket, compileGeneration));
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    synchronized (TileBackdropBatch.this) {
                        compilationInFlight = false;
                    }
                    fail(state, exception, warmupTicket);
                }
            });
            return false;
        }), 1000);
    }

    /**
     * Runs on the main thread with a freshly compiled batch. It stages a one-pixel warmup tile,
     * forces the batch region into the window's next draw, and moves to READY only after the
     * present fence of that draw signals.
     */
    private void submit(Warmup state, Batch batch, long warmupTicket, long compileGeneration) {
        View view = state.view.get();
        Object root = state.root.get();
        // Stale results are dropped after releasing the in-flight flag: an older ticket or cache
        // generation, a failed window, or a collected view or root.
        if (!state.gate.current(warmupTicket) || !programs.current(compileGeneration)
                || state.phase == Phase.FAILED
                || view == null || root == null) {
            synchronized (TileBackdropBatch.this) {
                compilationInFlight = false;
            }
            return;
        }
        boolean activeTouch = touching;
        boolean viewUsable = usable(view);
        boolean windowIdle = windowIdle();
        long now = SystemClock.uptimeMillis();
        // If the shade stopped being idle during compilation, the batch is parked in prepared and
        // the phase returns to WAITING_IDLE. compilationInFlight stays set meanwhile, so no other
        // window starts compiling, and schedule() stays quiet because prepared is not null.
        if (!ShaderWarmupGate.canCompile(viewUsable && windowIdle, activeTouch, now, quietUntil)) {
            // Retain the completed shader instead of discarding work already paid for.
            state.prepared = batch;
            state.phase = Phase.WAITING_IDLE;
            // Recheck on the main queue's next idle pass after a short delay.
            main.postDelayed(() -> Looper.myQueue().addIdleHandler(() -> {
                // The identity check ends the retries once prepared has been cleared or replaced,
                // as the detach listener does.
                if (state.prepared == batch) submit(state, batch, warmupTicket, compileGeneration);
                return false;
            }), 1000);
            return;
        }

        try {
            state.prepared = null;
            // With a 1080-pixel-wide view the pixel lands at x 270. Views narrower than 8 pixels
            // still get x of at least 1.
            int px = Math.max(1, view.getWidth() / 4);
            // Warm up with a single-pixel tile near the top of the view.
            int py = Math.min(8, Math.max(0, view.getHeight() - 1));
            int right = px + 1;
            int bottom = py + 1;
            // Slot 0 gets a box, clip and group equal to the pixel, radius 0, alpha 0.001 and no
            // flags. meta sets count 1, both saturations 0.5 and boost 0.1, and mediaMeta -1
            // leaves every slot without media clipping.
            batch.bounds.set(px, py, right, bottom);
            batch.setVec(batch.tileBox[0], px, py, right, bottom);
            batch.setVec(batch.tileClip[0], px, py, right, bottom);
            batch.setVec(batch.tileParam[0], 0, 0, 0.001f, 0);
            batch.setVec(batch.groupBounds[0], px, py, right, bottom);
            batch.setVec(batch.meta, 1, 0.5f, 0.5f, 0.1f);
            batch.setVec(batch.mediaMeta, -1, 0, 0, 0);
            // Empties and rewinds the region's uniform parcel before writeUniforms fills it again
            // from the drawable's maps.
            Parcel parcel = (Parcel) uniforms.get(batch.region);
            parcel.setDataSize(0);
            parcel.setDataPosition(0);
            writeUniforms.invoke(batch.region, batch.drawable);
            // Left dirty, so the first real compose rewrites the parcel with actual tile values
            // even if they happen to match.
            batch.dirty = true;
            state.batch = batch;
            state.batches.clear();
            state.batches.add(batch);
            state.phase = Phase.PRESENTING;
            trace.accept("Backdrop idle GPU warmup queued for actual draw: capacity=" + batch.capacity);

            SurfaceControl source = (SurfaceControl) surfaceControl.invoke(root);
            // Without a valid surface there is nothing to draw into. The window returns to waiting
            // and requeues, and the next attempt compiles again because nothing was published.
            if (source == null || !source.isValid()) {
                synchronized (TileBackdropBatch.this) {
                    compilationInFlight = false;
                }
                state.phase = Phase.WAITING_IDLE;
                schedule(state);
                return;
            }
            // A nearly transparent overlay pixel makes the view draw inside the forced
            // effect region without being visible.
            Object[] added = append(state.nativeRegions, batch.region);
            ColorDrawable emptyPatch = new ColorDrawable(0x01000000);
            emptyPatch.setBounds(px, py, right, bottom);
            state.patch = emptyPatch;
            view.getOverlay().add(emptyPatch);
            try (SurfaceControl.Transaction draw = new SurfaceControl.Transaction()) {
                // Sets the forced region list on this transaction only. It reaches the surface
                // when applyOnDraw attaches the transaction to the root's next draw.
                setRegions.invoke(draw, source, added);
                // The listener runs on the compiler worker. Any reflection or fence failure inside
                // it releases the in-flight flag and fails this attempt.
                completed.invoke(draw, compiler, (java.util.function.Consumer<Object>) stats -> {
                    try (SyncFence fence = (SyncFence) presentFence.invoke(stats)) {
                        // The present fence proves the warmup draw actually reached the display.
                        long latched = ((Number) latchTime.invoke(stats)).longValue();
                        boolean hasFence = fence != null && fence.isValid();
                        boolean complete = hasFence && fence.await(Duration.ofSeconds(8));
                        // frameCompleted decides from whether a fence existed and whether it
                        // signaled within eight seconds. A refusal throws and the attempt fails,
                        // with the latch time in the message.
                        if (!ShaderWarmupGate.frameCompleted(hasFence, complete)) {
                            throw new IllegalStateException("Backdrop warmup draw was not presented: latch="
                                    + latched + ", fence=" + hasFence
                                    + ", signaled=" + complete);
                        }
                        // The in-flight flag is released before the staleness checks, so even a
                        // discarded presentation frees the pipeline for other windows.
                        main.post(() -> {
                            synchronized (TileBackdropBatch.this) {
                                compilationInFlight = false;
                            }
                            if (!state.gate.current(warmupTicket) || !programs.current(compileGeneration)
                                    || state.phase != Phase.PRESENTING
                                    || state.batch != batch) return;
                            View current = state.view.get();
                            // If the view became unusable or the surface died, the forced region
                            // and patch are removed and the window waits again instead of failing.
                            if (current == null || !usable(current) || !source.isValid()) {
                                restoreNative(state);
                                state.phase = Phase.WAITING_IDLE;
                                schedule(state);
                                return;
                            }
                            // Native regions are restored first, which removes the forced warmup
                            // region and the overlay patch, and only then does the window turn
                            // READY.
                            restoreNative(state);
                            // If the gate refuses the ticket, the phase stays PRESENTING.
                            if (!state.gate.presented(warmupTicket)) return;
                            state.phase = Phase.READY;
                            // Top the batch list back up to the preallocated count.
                            try {
                                Object currentRoot = state.root.get();
                                if (currentRoot != null) {
                                    // Creation failures while topping up are ignored. batchAt()
                                    // creates any missing batch later, on demand.
                                    while (state.batches.size() < PREALLOC_BATCHES) {
                                        state.batches.add(new Batch(createDrawable.invoke(currentRoot,
                                                batch.shaderId), batch.capacity));
                                    }
                                }
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                            }
                            // The shader has been presented; share it with every other window.
                            programs.publish(batch.capacity, new CompiledProgram(batch, state), state.gate,
                                    compileGeneration);
                            // Every other window adopts the newly published program at once. The
                            // presenting window is skipped because it is already READY, and
                            // adopt() would return early for it anyway.
                            synchronized (TileBackdropBatch.this) {
                                for (Map.Entry<Object, Warmup> other : warmups.entrySet()) {
                                    if (other.getValue() != state) adopt(other.getKey(), other.getValue());
                                }
                            }
                            trace.accept("Backdrop GPU shader precompiled while idle: capacity="
                                    + batch.capacity + ", latch=" + latched
                                    + ", presentFence=" + hasFence);
                            // refresh lets the caller rebuild regions for the now-ready window,
                            // and invalidating the view makes it draw again through compose().
                            refresh.run();
                            current.invalidate();
                        });
                    } catch (ReflectiveOperationException | RuntimeException exception) {
                        synchronized (TileBackdropBatch.this) {
                            compilationInFlight = false;
                        }
                        fail(state, exception, warmupTicket);
                    }
                });
                // applyTransactionOnDraw must return true. Otherwise the exception is caught
                // below, the in-flight flag is released and the warmup fails.
                if (!Boolean.TRUE.equals(applyOnDraw.invoke(root, draw))) {
                    throw new IllegalStateException("Cannot attach backdrop warmup to a draw");
                }
            }
            // Invalidating the view requests the draw that the transaction is attached to.
            view.invalidate();
            // Fail the warmup if no presentation arrives in time.
            main.postDelayed(() -> {
                // After ten seconds, a presentation still pending for this same ticket and batch
                // fails. The fence wait is capped at eight seconds, so a finished presentation has
                // usually changed the phase by then, and this check does nothing.
                if (state.gate.current(warmupTicket) && state.phase == Phase.PRESENTING
                        && state.batch == batch) {
                    synchronized (TileBackdropBatch.this) {
                        compilationInFlight = false;
                    }
                    fail(state, new IllegalStateException("Backdrop presentation timed out"), warmupTicket);
                }
            }, 10000);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            synchronized (TileBackdropBatch.this) {
                compilationInFlight = false;
            }
            fail(state, exception, warmupTicket);
        }
    }

    /**
     * Fails whatever attempt the window's current ticket stands for.
     */
    private void fail(Warmup state, Throwable exception) {
        fail(state, exception, state.ticket);
    }

    /**
     * Posted to the main thread. A stale ticket or an already FAILED window makes it a no-op, so
     * repeated failures of one attempt are reported once. After this, schedule() skips the window,
     * and only adopting a cached program can bring it back.
     */
    private void fail(Warmup state, Throwable exception, long warmupTicket) {
        main.post(() -> {
            if (!state.gate.current(warmupTicket) || state.phase == Phase.FAILED) return;
            // Restore the native regions before marking the warmup failed.
            restoreNative(state);
            // Invalidating the gate makes every callback still pending for this attempt stale.
            state.gate.invalidate();
            state.phase = Phase.FAILED;
            error.accept("Cannot precompile backdrop GPU shader; retaining native backgrounds", exception);
            View current = state.view.get();
            if (current != null) current.invalidate();
        });
    }

    /**
     * Removes the patch, then resets the window's surface regions to the last native list recorded
     * by compose(), or to an empty array of the region type if none was recorded. The change is
     * applied on the next draw of the root.
     */
    private void restoreNative(Warmup state) {
        clearPatch(state);
        Object root = state.root.get();
        if (root == null) return;
        try (SurfaceControl.Transaction restore = new SurfaceControl.Transaction()) {
            SurfaceControl source = (SurfaceControl) surfaceControl.invoke(root);
            if (source == null || !source.isValid()) return;
            Object[] native_ = state.nativeRegions != null ? state.nativeRegions
                    : (Object[]) Array.newInstance(regionClass, 0);
            setRegions.invoke(restore, source, native_);
            applyOnDraw.invoke(root, restore);
            View view = state.view.get();
            if (view != null) view.invalidate();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            error.accept("Cannot restore native regions after shader warmup", exception);
        }
    }

    /**
     * Removes the overlay patch only if the view still exists, but always drops the reference.
     */
    private static void clearPatch(Warmup state) {
        View view = state.view.get();
        if (view != null && state.patch != null) view.getOverlay().remove(state.patch);
        state.patch = null;
    }

    /** AGSL custom-layer id for the current base/media variant, or zero until ready. */
    synchronized long sourceId(Object root, boolean media) {
        // Zero is returned when the window is unknown, not READY, or its gate is not ready.
        Warmup readyWarmup = warmups.get(root);
        if (readyWarmup == null || readyWarmup.phase != Phase.READY
                || !readyWarmup.gate.ready()) return 0;
        return media ? readyWarmup.mediaId : readyWarmup.baseId;
    }

    /** Result of the last successful prepare(). Both fields are volatile so the hot path
     *  reads them without entering the synchronized block. */
    private volatile Object lastReadyRoot;
    /**
     * Only prepare() sets these, and the detach listener clears them. The root is compared by
     * identity.
     */
    private volatile Batch lastReadyBatch;

    /**
     * The fast path skips the lock when the same root asks again and returns the batch cached for
     * it. Otherwise the window's active batch is returned only once it is READY and its gate is
     * ready; in every other case the result is null.
     */
    Batch prepare(Object root) {
        if (root != null && root == lastReadyRoot) {
            Batch cached = lastReadyBatch;
            if (cached != null) return cached;
        }
        synchronized (TileBackdropBatch.this) {
            Warmup readyWarmup = warmups.get(root);
            if (readyWarmup == null || readyWarmup.phase != Phase.READY
                    || !readyWarmup.gate.ready()) return null;
            lastReadyRoot = root;
            lastReadyBatch = readyWarmup.batch;
            return readyWarmup.batch;
        }
    }

    /**
     * The same filtering as nativeOnly, but taken under the instance lock so it cannot interleave
     * with compose().
     */
    synchronized Object[] withoutOwned(Object[] regions) throws IllegalAccessException {
        return nativeOnly(regions);
    }

    /**
     * Counts first, so the common case with no tile regions returns the input array itself without
     * allocating. For example, 5 regions of which 2 carry tile ids yield a new 3-element array in
     * the original order.
     */
    private Object[] nativeOnly(Object[] regions) throws IllegalAccessException {
        if (tileIds.isEmpty()) return regions;
        int nativeCount = 0;
        for (Object region : regions) if (!tileIds.contains(id.getLong(region))) nativeCount++;
        if (nativeCount == regions.length) return regions;
        Object[] scoped = (Object[]) Array.newInstance(regionClass, nativeCount);
        int index = 0;
        for (Object region : regions) if (!tileIds.contains(id.getLong(region))) scoped[index++] = region;
        return scoped;
    }

    /** Returns batch {@code i}, allocating missing batches on demand and keeping them on
     *  the warmup so subsequent compositions reuse them. */
    private Batch batchAt(Object root, Warmup warmup, int i) throws ReflectiveOperationException {
        // Missing batches are created with the window's shader id, or with the active batch's id
        // while shaderId is still zero. Asking for batch 3 when three exist creates exactly one
        // more.
        while (warmup.batches.size() <= i) {
            long shaderId = warmup.shaderId != 0 ? warmup.shaderId : warmup.batch.shaderId;
            warmup.batches.add(new Batch(createDrawable.invoke(root, shaderId), MAX_TILES));
        }
        return warmup.batches.get(i);
    }

    /**
     * Every frame, this splits a window's regions into native and tile regions and packs visible
     * tiles into batches of MAX_TILES. It returns the native regions with the batch regions placed
     * where the first tile region stood. Until the window is READY, tile regions are only
     * stripped, and while PRESENTING the warmup region is appended.
     */
    synchronized Object[] compose(Object root, Object[] regions) throws ReflectiveOperationException {
        Warmup readyWarmup = warmups.get(root);
        // Reuse per-instance scratch buffers; they are consumed synchronously inside this method.
        int len = regions.length;
        if (ownedFlagsBuf.length < len) ownedFlagsBuf = new boolean[len];
        boolean[] owned = ownedFlagsBuf;
        // firstOwned is the index of the first tile region and fixes where batch regions are
        // inserted. ownedCount sizes the native array.
        int firstOwned = -1, ownedCount = 0;
        if (!tileIds.isEmpty()) {
            for (int i = 0; i < len; i++) {
                boolean tileRegion = tileIds.contains(id.getLong(regions[i]));
                owned[i] = tileRegion;
                if (tileRegion) { if (firstOwned < 0) firstOwned = i; ownedCount++; }
            }
        }
        // With no tile regions the input is returned unchanged and still recorded as the window's
        // native list, which submit() and restoreNative() reuse.
        if (ownedCount == 0) {
            if (readyWarmup != null) {
                readyWarmup.nativeRegions = regions;
                if (readyWarmup.phase == Phase.PRESENTING) return append(regions, readyWarmup.batch.region);
            }
            return regions;
        }

        Object[] nativeRegions = (Object[]) Array.newInstance(regionClass, len - ownedCount);
        int nativeIndex = 0;
        for (int i = 0; i < len; i++) {
            if (!owned[i]) nativeRegions[nativeIndex++] = regions[i];
        }
        // An unknown root still has its tile regions stripped, but nothing is recorded for it.
        if (readyWarmup == null) return nativeRegions;
        readyWarmup.nativeRegions = nativeRegions;
        // While presenting, the warmup region stays appended on every frame, so a region update
        // from the window does not drop the forced draw.
        if (readyWarmup.phase == Phase.PRESENTING) return append(nativeRegions, readyWarmup.batch.region);
        // A window that is not ready keeps native backgrounds only; its tile effects are not
        // drawn.
        if (readyWarmup.phase != Phase.READY || !readyWarmup.gate.ready()) return nativeRegions;

        int activeCount = 0;
        if (ownedIndicesBuf.length < ownedCount) ownedIndicesBuf = new int[ownedCount];
        int[] ownedIndices = ownedIndicesBuf;
        for (int i = 0; i < len; i++) {
            if (!owned[i]) continue;
            Object candidate = regions[i];
            Rect bounds = (Rect) rect.get(candidate);
            float candidateAlpha = alpha.getFloat(candidate);
            // Tiles with null or empty bounds, or with alpha below 0.02, are skipped so they take
            // no slot.
            if (bounds == null || bounds.isEmpty() || candidateAlpha < 0.02f) continue;
            ownedIndices[activeCount++] = i;
        }
        if (activeCount == 0) return nativeRegions;

        // Ceiling division: 13 visible tiles give (13 + 11) / 12 = 2 batches, holding tiles 0 to
        // 11 and tile 12, with counts 12 and 1.
        int batchCount = (activeCount + MAX_TILES - 1) / MAX_TILES;
        if (emittedRegionsBuf.length < batchCount) emittedRegionsBuf = new Object[batchCount];
        Object[] emitted = emittedRegionsBuf;
        for (int index = 0; index < batchCount; index++) {
            int start = index * MAX_TILES;
            int count = Math.min(activeCount, start + MAX_TILES) - start;
            Batch current = batchAt(root, readyWarmup, index);
            populateBatch(current, regions, ownedIndices, start, count);
            emitted[index] = current.region;
            // Only the first batch is reported, once per batch object, and the trace is posted to
            // the main thread.
            if (index == 0 && !current.reported) {
                current.reported = true;
                int merged = activeCount, total = batchCount;
                main.post(() -> trace.accept("Live tile backdrop batched: " + merged + " tile effects -> " + total + " compact compositor effect(s)"));
            }
        }
        // Output size is the native count plus batchCount. For regions [N0, T1, N2, T3] and one
        // batch B0 the result is [N0, B0, N2]: the batches take the place of the first tile
        // region, and the native regions keep their order around it.
        Object[] composed = (Object[]) Array.newInstance(regionClass, nativeRegions.length + batchCount);
        int writeIndex = 0;
        int source = 0;
        for (int i = 0; i < len; i++) {
            // source < batchCount ensures the batch regions are inserted only once, even though
            // the loop passes firstOwned a single time anyway.
            if (source < batchCount && i == firstOwned) {
                for (int j = 0; j < batchCount; j++) composed[writeIndex++] = emitted[source++];
            }
            if (!owned[i]) composed[writeIndex++] = regions[i];
        }
        // Defensive fallback; firstOwned normally lies within the region list.
        for (; source < batchCount; source++) composed[writeIndex++] = emitted[source];
        return composed;
    }

    /**
     * Writes count tiles, picked through ownedIndices starting at offset, into slots 0 to count -
     * 1. The uniform parcel is rewritten only if some value changed or the batch was dirty. Slots
     * at count and above keep old values, which the shader ignores because it tests count > i.
     */
    private void populateBatch(Batch batch, Object[] regions, int[] ownedIndices,
            int offset, int count) throws ReflectiveOperationException {
        // Old bounds are saved to detect a change after the union below. bounds is the drawable's
        // own Rect, so the union also resizes the drawable.
        int oldLeft = batch.bounds.left, oldTop = batch.bounds.top;
        int oldRight = batch.bounds.right, oldBottom = batch.bounds.bottom;
        // Emptying first makes the first union take that tile's rect exactly as it is.
        batch.bounds.setEmpty();
        boolean changed = batch.dirty;
        float normalSaturation = 0, notificationSaturation = 0, brightnessBoost = 0;
        boolean foundNormal = false, foundNotification = false, foundCurve = false, foundHole = false;
        float hole0 = 0, hole1 = 0, hole2 = 0, hole3 = 0, holeX = 0, holeY = 0;
        int mediaOwner = -1;
        for (int tileIndex = 0; tileIndex < count; tileIndex++) {
            Object region = regions[ownedIndices[offset + tileIndex]];
            // A region bound through bindRegion takes precedence. Otherwise the region's parcel is
            // parsed once and cached. A parcel with no shape size throws from the Tile
            // constructor, and that exception leaves compose().
            Tile tile = regionTiles.get(region);
            if (tile == null) {
                tile = tiles.get(region);
                if (tile == null) {
                    tile = new Tile((Parcel) uniforms.get(region));
                    tiles.put(region, tile);
                }
            }
            Rect bounds = (Rect) rect.get(region);
            float a = alpha.getFloat(region);
            batch.bounds.union(bounds);
            // Four tiles share a group box: slot 5 falls in group 1, and slots 0, 4 and 8 start
            // groups 0, 1 and 2, resetting each box to their own bounds.
            int group = tileIndex / 4;
            changed |= batch.includeGroup(group, bounds.left, bounds.top, bounds.right,
                    bounds.bottom, (tileIndex & 3) == 0);
            // All of a tile's fields are read in one hold of its monitor, so a writer that also
            // locks the tile cannot change them halfway through.
            synchronized (tile) {
                // Tile geometry is in the tile's model size and is scaled to the region. A 200 by
                // 100 model in a 400 by 100 region gives sx 2 and sy 1, and radii scale by the
                // smaller factor, 1.
                float modelWidth = tile.width > 0 ? tile.width : Math.max(1, bounds.width());
                float modelHeight = tile.height > 0 ? tile.height : Math.max(1, bounds.height());
                float sx = Math.max(1, bounds.width()) / modelWidth;
                float sy = Math.max(1, bounds.height()) / modelHeight;
                float radiusScale = Math.min(sx, sy);
                float tileClip0 = bounds.left + tile.clip[0] * sx;
                float tileClip1 = bounds.top + tile.clip[1] * sy;
                float tileClip2 = bounds.left + tile.clip[2] * sx;
                float tileClip3 = bounds.top + tile.clip[3] * sy;
                // Notification shapes without smooth corners use their own top and bottom radii.
                boolean notification = tile.notification > 0.5f;
                // Smooth corners also need a positive radius, because the curve control points are
                // divided by it below.
                boolean smooth = tile.smooth > 0.5f && tile.radius > 0;
                float uploadedRadius0;
                float uploadedRadius1;
                // For notifications, radius0 from notificationCorners[0] applies to the top half
                // and radius1 from notificationCorners[2] to the bottom half, because the shader
                // uses param.x above the box center and param.y below it.
                if (notification && !smooth) {
                    uploadedRadius0 = tile.notificationCorners[0] * radiusScale;
                    uploadedRadius1 = tile.notificationCorners[2] * radiusScale;
                } else {
                    uploadedRadius0 = tile.radius * radiusScale;
                    uploadedRadius1 = uploadedRadius0;
                }
                // The batch has one set of curve uniforms, so only the first smooth tile's corners
                // are uploaded, normalized by its radius. A control point of 12 with radius 24
                // becomes 0.5, and the shader scales it back by each tile's own radius.
                if (smooth && !foundCurve) {
                    foundCurve = true;
                    float inverseRadius = 1f / tile.radius;
                    for (int index = 0; index < 4; index++) {
                        changed |= batch.setVec(batch.curve[index], tile.corners[index][0] * inverseRadius,
                                tile.corners[index][1] * inverseRadius,
                                tile.corners[index][2] * inverseRadius,
                                tile.corners[index][3] * inverseRadius);
                    }
                }
                int flags = 0;
                if (smooth) flags |= FLAG_SMOOTH;
                // Saturation comes from the first notification tile and from the first other tile.
                // Brightness boost is the largest value in the batch.
                if (notification) {
                    flags |= FLAG_NOTIF;
                    if (!foundNotification) {
                        notificationSaturation = tile.saturation;
                        foundNotification = true;
                    }
                } else if (!foundNormal) {
                    normalSaturation = tile.saturation;
                    foundNormal = true;
                }
                if (tile.brightnessBoost > brightnessBoost) brightnessBoost = tile.brightnessBoost;
                // A hole counts only if it has positive width and height. Every tile with one gets
                // FLAG_HOLE, but all of them share the hole uploaded below.
                if (tile.hole[2] > tile.hole[0] && tile.hole[3] > tile.hole[1]) {
                    flags |= FLAG_HOLE;
                    // The shader has a single hole slot; the first hole found is uploaded.
                    if (!foundHole) {
                        foundHole = true;
                        hole0 = bounds.left + tile.hole[0] * sx;
                        hole1 = bounds.top + tile.hole[1] * sy;
                        hole2 = bounds.left + tile.hole[2] * sx;
                        hole3 = bounds.top + tile.hole[3] * sy;
                        holeX = tile.holeRadii[0] * sx;
                        holeY = tile.holeRadii[1] * sy;
                    }
                }
                if (tile.hasMediaClips && mediaOwner < 0) {
                    // Only the first media tile gets its per-element clips and radii.
                    mediaOwner = tileIndex;
                    // A clip with no area is zeroed, which mClip in the shader treats as no clip
                    // and answers with 1.
                    for (int clip = 0; clip < 4; clip++) {
                        if (tile.mediaClips[clip][2] > tile.mediaClips[clip][0]
                                && tile.mediaClips[clip][3] > tile.mediaClips[clip][1]) {
                            changed |= batch.setVec(batch.mediaClip[clip],
                                    bounds.left + tile.mediaClips[clip][0] * sx,
                                    bounds.top + tile.mediaClips[clip][1] * sy,
                                    bounds.left + tile.mediaClips[clip][2] * sx,
                                    bounds.top + tile.mediaClips[clip][3] * sy);
                            changed |= batch.setVec(batch.mediaRad[clip],
                                    tile.mediaRadii[clip][0] * sx, tile.mediaRadii[clip][1] * sy,
                                    tile.mediaRadii[clip][2] * sx, tile.mediaRadii[clip][3] * sy);
                        } else {
                            changed |= batch.setVec(batch.mediaClip[clip], 0, 0, 0, 0);
                            changed |= batch.setVec(batch.mediaRad[clip], 0, 0, 0, 0);
                        }
                    }
                }
                changed |= batch.setVec(batch.tileBox[tileIndex], bounds.left, bounds.top,
                        bounds.right, bounds.bottom);
                changed |= batch.setVec(batch.tileClip[tileIndex], tileClip0, tileClip1,
                        tileClip2, tileClip3);
                // param packs top radius, bottom radius, region alpha and flags. A smooth
                // notification tile with a hole has flags 1 | 2 | 4 = 7.
                changed |= batch.setVec(batch.tileParam[tileIndex], uploadedRadius0,
                        uploadedRadius1, a, flags);
            }
        }
        // If the batch holds only one kind of tile, both saturation slots get that kind's value.
        if (!foundNormal) normalSaturation = notificationSaturation;
        if (!foundNotification) notificationSaturation = normalSaturation;
        // The hole and media meta are written on every call, so a hole or media tile that has left
        // the batch no longer affects it; with no hole found the hole values go back to zero.
        changed |= batch.setVec(batch.holeBox, hole0, hole1, hole2, hole3);
        changed |= batch.setVec(batch.holeRad, holeX, holeY, 0, 0);
        // uMeta.x is the tile count the shader compares each slot index against.
        changed |= batch.setVec(batch.meta, count, normalSaturation, notificationSaturation, brightnessBoost);
        changed |= batch.setVec(batch.mediaMeta, mediaOwner, 0, 0, 0);
        // A change in the union of tile bounds alone also forces a rewrite, since bounds is the
        // drawable's rect.
        changed |= batch.bounds.left != oldLeft || batch.bounds.top != oldTop
                || batch.bounds.right != oldRight || batch.bounds.bottom != oldBottom;

        if (changed) {
            // The private AGSL name->value maps retain the same float[] instances.
            Parcel parcel = (Parcel) uniforms.get(batch.region);
            parcel.setDataSize(0);
            parcel.setDataPosition(0);
            writeUniforms.invoke(batch.region, batch.drawable);
            // dirty is cleared only after a successful write. If writeUniforms throws, the batch
            // stays dirty and is rewritten on the next call.
            batch.dirty = false;
        }
    }

    /**
     * Builds a new array typed as the region class, which the region setter needs. A null input
     * gives a one-element array.
     */
    private Object[] append(Object[] original, Object extra) {
        int length = original == null ? 0 : original.length;
        Object[] result = (Object[]) Array.newInstance(regionClass, length + 1);
        if (length != 0) System.arraycopy(original, 0, result, 0, length);
        result[length] = extra;
        return result;
    }

    /**
     * The same min and max union as Batch.includeGroup, but on a bare array and without change
     * tracking.
     */
    static void includeBounds(float[] group, float left, float top,
            float right, float bottom, boolean first) {
        if (first) {
            group[0] = left; group[1] = top; group[2] = right; group[3] = bottom;
        } else {
            group[0] = Math.min(group[0], left); group[1] = Math.min(group[1], top);
            group[2] = Math.max(group[2], right); group[3] = Math.max(group[3], bottom);
        }
    }

    /** Tile shape geometry parsed from a tile effect's uniform parcel. */
    static final class Tile {
        final float[] clip = new float[4], hole = new float[4], holeRadii = new float[4];
        final float[][] corners = new float[4][4];
        // Media element clips, applied separately from the outer shape mask.
        final float[][] mediaClips = new float[4][4], mediaRadii = new float[4][4];
        final float[] notificationCorners = new float[4];
        float width, height, radius, saturation = 1, brightnessBoost, smooth;
        float notification;
        boolean hasMediaClips;

        Tile() {}

        /**
         * Reads the parcel as four sections, for float, float2, float3 and float4 uniforms. Each
         * section is a count followed by entries of a name and as many floats as the section
         * number. The caller's parcel position is restored afterwards.
         */
        Tile(Parcel parcel) {
            int position = parcel.dataPosition();
            try {
                parcel.setDataPosition(0);
                boolean haveClip = false;
                for (int type = 1; type <= 4; type++) {
                    int count = parcel.readInt();
                    for (int index = 0; index < count; index++) {
                        String name = parcel.readString();
                        float x = 0, y = 0, z = 0, value4 = 0;
                        if (type >= 1) x = parcel.readFloat();
                        if (type >= 2) y = parcel.readFloat();
                        if (type >= 3) z = parcel.readFloat();
                        if (type >= 4) value4 = parcel.readFloat();
                        // The floats are read even for a null name, so the parcel stays aligned
                        // for the next entry.
                        if (name == null) continue;
                        // Plain names are matched in any section. The indexed media and corner
                        // names are accepted only in the float4 section.
                        switch (name) {
                            case "cornerRadius" -> radius = x;
                            case "saturationAmount" -> saturation = x;
                            case "brightnessBoost" -> brightnessBoost = x;
                            case "smoothCorner" -> smooth = x;
                            case "shapeSize" -> { width = x; height = y; }
                            case "shapeClip" -> {
                                clip[0] = x; clip[1] = y; clip[2] = z; clip[3] = value4; haveClip = true;
                            }
                            case "clipHole" -> { hole[0] = x; hole[1] = y; hole[2] = z; hole[3] = value4; }
                            case "clipHoleRadii" -> {
                                holeRadii[0] = x; holeRadii[1] = y;
                                holeRadii[2] = z; holeRadii[3] = value4;
                            }
                            case "notificationShape" -> notification = x;
                            case "notificationCorners" -> {
                                notificationCorners[0] = x; notificationCorners[1] = y;
                                notificationCorners[2] = z; notificationCorners[3] = value4;
                            }
                            default -> {
                                // mediaClip0 to mediaClip3 take their index from the tenth
                                // character. Only a clip with positive area sets hasMediaClips.
                                if (type == 4 && name.startsWith("mediaClip")
                                        && name.length() == 10) {
                                    int clip = name.charAt(9) - '0';
                                    if (clip >= 0 && clip < 4) {
                                        mediaClips[clip][0] = x; mediaClips[clip][1] = y;
                                        mediaClips[clip][2] = z; mediaClips[clip][3] = value4;
                                        hasMediaClips |= z > x && value4 > y;
                                    }
                                    break;
                                }
                                // mediaRadius0 to mediaRadius3 take their index from the twelfth
                                // character and never set hasMediaClips on their own.
                                if (type == 4 && name.startsWith("mediaRadius")
                                        && name.length() == 12) {
                                    int clip = name.charAt(11) - '0';
                                    if (clip >= 0 && clip < 4) {
                                        mediaRadii[clip][0] = x; mediaRadii[clip][1] = y;
                                        mediaRadii[clip][2] = z; mediaRadii[clip][3] = value4;
                                    }
                                    break;
                                }
                                // corner0 to corner3 hold pairs of curve control points. Any other
                                // name, or an index outside 0 to 3, is ignored.
                                if (!name.startsWith("corner") || name.length() != 7
                                        || type != 4) break;
                                int cornerIndex = name.charAt(6) - '0';
                                if (cornerIndex < 0 || cornerIndex >= 4) break;
                                corners[cornerIndex][0] = x; corners[cornerIndex][1] = y;
                                corners[cornerIndex][2] = z; corners[cornerIndex][3] = value4;
                            }
                        }
                    }
                }
                // A shape size is required because populateBatch divides the region size by it.
                if (width <= 0 || height <= 0) {
                    throw new IllegalArgumentException("Missing live tile shape size");
                }
                // With no explicit clip, the clip covers the whole shape, from 0,0 to
                // width,height.
                if (!haveClip) { clip[2] = width; clip[3] = height; }
            } finally {
                parcel.setDataPosition(position);
            }
        }
    }

    /**
     * WAITING_IDLE until a compile starts, PREPARING while compiling, PRESENTING while the warmup
     * draw is pending, READY once presented or adopted, and FAILED after an error or a detach.
     */
    private enum Phase {WAITING_IDLE, PREPARING, PRESENTING, READY, FAILED}
    /** Compiled shader and effect ids, shared across windows by capacity. */
    private static final class CompiledProgram {
        final int capacity;
        final long shaderId, baseId, mediaId;
        /**
         * Takes the capacity and shader id from the presented batch, and the layer effect ids from
         * the window that created them.
         */
        CompiledProgram(Batch batch, Warmup warmup) {
            capacity = batch.capacity;
            shaderId = batch.shaderId;
            baseId = warmup.baseId;
            mediaId = warmup.mediaId;
        }
    }

    /** One batched effect drawable, its region and the uniform arrays it reads. */
    final class Batch {
        final Object drawable;
        final long shaderId;
        final Object region;
        // The drawable's own rect, updated in place.
        final Rect bounds;
        final int capacity;
        /**
         * Each per-tile vector is one float4 uniform: b is the box, c the clip, p the radii, alpha
         * and flags, and g the bounds of each group of four.
         */
        final float[][] tileBox, tileClip, tileParam, groupBounds;
        /**
         * mediaMeta starts at -1, which matches no slot index in the shader, so no tile gets media
         * clipping until a media tile is found.
         */
        final float[] meta = new float[4], mediaMeta = {-1, 0, 0, 0};
        final float[] holeBox = new float[4], holeRad = new float[4];
        final float[][] curve = new float[4][4];
        final float[][] mediaClip = new float[4][4], mediaRad = new float[4][4];
        /**
         * Starts dirty, so the first populateBatch always writes the parcel.
         */
        boolean dirty = true;
        boolean reported;

        /**
         * Registers its arrays in the drawable's float4 map under the names the generated shader
         * declares, so that later in-place edits change what writeUniforms serializes. It then
         * creates the region and takes the region's effect id as shaderId.
         */
        @SuppressWarnings("JavaReflectionInvocation")
        Batch(Object drawable, int capacity) throws ReflectiveOperationException {
            this.capacity = capacity;
            this.drawable = drawable;
            tileBox = new float[capacity][4];
            tileClip = new float[capacity][4];
            tileParam = new float[capacity][4];
            groupBounds = new float[(capacity + 3) / 4][4];
            // This is the drawable's Rect object itself, not a copy, so changes made through
            // bounds resize the drawable.
            bounds = (Rect) drawableRect.get(drawable);

            // Register these arrays in the drawable's float4 uniform map, so updating them
            // in place changes the uniforms it writes.
            @SuppressWarnings("unchecked")
            Map<String, float[]> vectors = (Map<String, float[]>) vectorMap.get(drawable);
            vectors.put("uMeta", meta);
            vectors.put("uMediaMeta", mediaMeta);
            vectors.put("uHoleBox", holeBox);
            vectors.put("uHoleRad", holeRad);
            for (int index = 0; index < 4; index++) vectors.put("uCurve" + index, curve[index]);
            for (int index = 0; index < 4; index++) {
                vectors.put("uMC" + index, mediaClip[index]);
                vectors.put("uMR" + index, mediaRad[index]);
            }
            for (int index = 0; index < groupBounds.length; index++) {
                vectors.put("g" + index, groupBounds[index]);
            }
            for (int index = 0; index < capacity; index++) {
                vectors.put("b" + index, tileBox[index]);
                vectors.put("c" + index, tileClip[index]);
                vectors.put("p" + index, tileParam[index]);
            }
            region = regionConstructor.newInstance(drawable);
            shaderId = id.getLong(region);
        }

        /**
         * Returns true only when a component differs, so callers can OR results into a changed
         * flag. Floats are compared exactly, so a NaN component always counts as changed.
         */
        boolean setVec(float[] target, float x, float y, float z, float w) {
            if (target[0] == x && target[1] == y && target[2] == z && target[3] == w) return false;
            target[0] = x; target[1] = y; target[2] = z; target[3] = w;
            return true;
        }

        /**
         * The first tile of a group resets the box to its own bounds, and later tiles widen it.
         * The result reports whether the box changed.
         */
        boolean includeGroup(int group, float left, float top, float right,
                float bottom, boolean first) {
            float[] target = groupBounds[group];
            return setVec(target, first ? left : Math.min(target[0], left),
                    first ? top : Math.min(target[1], top),
                    first ? right : Math.max(target[2], right),
                    first ? bottom : Math.max(target[3], bottom));
        }
    }

    /** Mutable cross-thread state for one window. */
    private static final class Warmup {
        /**
         * Issues tickets for attempts and decides whether a ticket is still current and whether
         * the window is ready.
         */
        final ShaderWarmupGate gate = new ShaderWarmupGate();
        final WeakReference<Object> root;
        final WeakReference<View> view;
        final List<Batch> batches = new ArrayList<>(4);
        /**
         * Volatile because compose() writes it on drawing threads while the warmup reads it on the
         * main thread.
         */
        volatile Object[] nativeRegions;
        long baseId, mediaId, shaderId, ticket;
        /**
         * prepared holds a compiled batch parked until the shade is idle. batch is the active one,
         * returned by prepare() and placed first in batches.
         */
        Batch prepared, batch;
        volatile Phase phase = Phase.WAITING_IDLE;
        /**
         * scheduled marks an idle attempt already queued. prewarmHost marks status bar windows
         * that observe() reschedules.
         */
        boolean scheduled, prewarmHost;
        String waitingReason;
        /**
         * The overlay drawable that forces the warmup draw. clearPatch() removes it.
         */
        Drawable patch;

        Warmup(Object root, View view) {
            this.root = new WeakReference<>(root);
            this.view = new WeakReference<>(view);
        }
    }

    /**
     * Emits a uniform block matching Batch's names, then a main that tests the slots in order,
     * skipping a group of four when the pixel lies outside that group's box. It keeps the highest
     * tile coverage and that tile's saturation, then blends the saturated backdrop under the layer
     * by that coverage.
     */
    private static String shader(int n) {
        StringBuilder b = new StringBuilder(4096);
        b.append("uniform shader sksl_layer; uniform shader sksl_background;\n")
                .append("uniform float sksl_left, sksl_top, sksl_right, sksl_bottom, sksl_alpha;\n")
                .append("uniform float4 uMeta, uMediaMeta, uHoleBox, uHoleRad;\n")
                .append("uniform float4 uCurve0, uCurve1, uCurve2, uCurve3;\n")
                .append("uniform float4 uMC0, uMC1, uMC2, uMC3, uMR0, uMR1, uMR2, uMR3;\n");
        // Group uniforms always follow GROUP_COUNT, which matches Batch only while n is MAX_TILES.
        for (int i = 0; i < GROUP_COUNT; i++) b.append("uniform float4 g").append(i).append(";\n");
        for (int i = 0; i < n; i++) {
            b.append("uniform float4 b").append(i)
                    .append(",c").append(i).append(",p").append(i).append(";\n");
        }
        b.append(SHADER_HELPERS)
                .append("half4 main(float2 p) {\n    half4 layer = sksl_layer.eval(p);\n")
                .append("    if (layer.a >= 1.0) return layer;\n    float count = uMeta.x;\n")
                .append("    float cov = 0.0;\n    float sat = uMeta.y;\n")
                .append("    float mSlot = uMediaMeta.x;\n");
        for (int i = 0; i < n; i++) {
            // Opens a group block at slots 0, 4 and 8. Each block closes after slots 3, 7 and 11,
            // or after the last slot.
            if ((i & 3) == 0) {
                b.append("if (count > ").append(i).append(".0 && inside(p, g")
                        .append(i >> 2).append(")) {\n");
            }
            // cov < 1.0 stops testing once a pixel is fully covered, count > i skips unused slots,
            // and mSlot picks the single media tile whose coverage is multiplied by the four media
            // clips.
            b.append("if (cov < 1.0 && count > ").append(i).append(".0 && inside(p, b")
                    .append(i).append(")) {")
                    .append(" float cv = tileMask(p, b").append(i)
                    .append(", c").append(i).append(", p").append(i).append(");")
                    .append(" if (abs(mSlot - ").append(i).append(".0) < 0.5 && cv > 0.0) {")
                    .append(" cv *= mClip(p,uMC0,uMR0)*mClip(p,uMC1,uMR1)*mClip(p,uMC2,uMR2)*mClip(p,uMC3,uMR3); }");
            // p.w >= 4.0 means FLAG_NOTIF is set, which picks the notification saturation in
            // uMeta.z.
            b.append(" if (cv > cov) { cov = cv; sat = p").append(i)
                    .append(".w >= 4.0 ? uMeta.z : uMeta.y; } }\n");
            if ((i & 3) == 3 || i == n - 1) b.append("}\n");
        }
        // Pixels no tile covers return the layer unchanged, without sampling the backdrop.
        b.append("    if (cov <= 0.0) return layer;\n")
                // Saturate and brighten the backdrop, clamped to its premultiplied alpha.
                .append("    half4 bg = sksl_background.eval(p);\n")
                .append("    half lum = dot(bg.rgb, half3(0.2126, 0.7152, 0.0722));\n")
                .append("    half3 rgb = min(clamp(half3(lum) + (bg.rgb - half3(lum)) * (1.0 + sat), 0.0, bg.a)")
                .append(" * (1.0 + uMeta.w), half3(bg.a));\n")
                .append("    return layer + half4(rgb, bg.a) * (1.0 - layer.a) * cov;\n}\n");
        return b.toString();
    }

    /**
     * inside() pads boxes by one pixel to allow for antialiased edges. tileMask returns zero
     * outside the clip or inside the hole; otherwise it returns rounded-rectangle or smooth-curve
     * coverage times the tile alpha in param.z. The curve is solved in radius-normalized space
     * with two Newton steps.
     */
    private static final String SHADER_HELPERS = """
        bool inside(float2 p, float4 b) {
            return p.x >= b.x - 1.0 && p.y >= b.y - 1.0 && p.x <= b.z + 1.0 && p.y <= b.w + 1.0;
        }
        float2 cubic(float2 a, float2 b, float2 c, float2 d, float t) {
            float s = 1.0 - t;
            return s*s*s*a + 3.0*s*s*t*b + 3.0*s*t*t*c + t*t*t*d;
        }
        float mClip(float2 p, float4 box, float4 rad) {
            if (box.z <= box.x || box.w <= box.y) return 1.0;
            if (p.x < box.x || p.y < box.y || p.x >= box.z || p.y >= box.w) return 0.0;
            float2 r = min(p.y < (box.y + box.w) * 0.5 ? rad.xy : rad.zw, (box.zw - box.xy) * 0.5);
            if (r.x <= 0.0 || r.y <= 0.0) return 1.0;
            float2 q = min(p - box.xy, box.zw - p);
            return 1.0 - smoothstep(0.99, 1.01, length(max(r - q, float2(0.0)) / r));
        }
        float tileMask(float2 p, float4 box, float4 clip, float4 param) {
            if (p.x < clip.x || p.y < clip.y || p.x >= clip.z || p.y >= clip.w) return 0.0;
            float flags = param.w;
            float hasHole = mod(floor(flags * 0.5), 2.0);
            if (hasHole > 0.5 && p.x >= uHoleBox.x && p.x < uHoleBox.z && p.y >= uHoleBox.y && p.y < uHoleBox.w) {
                float2 hr = min(uHoleRad.xy, (uHoleBox.zw - uHoleBox.xy) * 0.5);
                if (hr.x <= 0.0 || hr.y <= 0.0 || p.y >= uHoleBox.y + hr.y
                        || (p.x >= uHoleBox.x + hr.x && p.x <= uHoleBox.z - hr.x)) return 0.0;
                float2 hc = float2(p.x < (uHoleBox.x + uHoleBox.z) * 0.5 ? uHoleBox.x + hr.x : uHoleBox.z - hr.x, uHoleBox.y + hr.y);
                if (length((p - hc) / hr) <= 1.0) return 0.0;
            }
            float2 q = min(p - box.xy, box.zw - p);
            if (q.x < -0.5 || q.y < -0.5) return 0.0;
            float r = p.y < (box.y + box.w) * 0.5 ? param.x : param.y;
            r = min(r, min(box.z - box.x, box.w - box.y) * 0.5);
            float isSmooth = mod(flags, 2.0);
            if (isSmooth < 0.5 || r <= 0.0) {
                float dist = r > 0.0 ? r - length(max(float2(r) - q, float2(0.0))) : min(q.x, q.y);
                return smoothstep(-0.5, 0.5, dist) * param.z;
            }
            float2 qn = q / r;
            if (qn.x >= uCurve3.x || qn.y >= uCurve0.y) return smoothstep(-0.5, 0.5, min(q.x, q.y)) * param.z;
            if (qn.x <= 0.0 || qn.y <= 0.0) return 0.0;
            float2 a = uCurve0.xy, b = uCurve0.zw, c = uCurve1.xy, d = uCurve1.zw;
            if (qn.x > d.x) { a = d; b = uCurve2.xy; c = uCurve2.zw; d = uCurve3.xy; }
            float x3 = -a.x + 3.0*b.x - 3.0*c.x + d.x;
            float x2 = 3.0*a.x - 6.0*b.x + 3.0*c.x;
            float x1 = 3.0*(b.x - a.x);
            float ratio = clamp((qn.x - a.x) / max(d.x - a.x, 0.0001), 0.0, 1.0);
            float t = x1 == 0.0 ? sqrt(ratio) : ratio;
            for (int k = 0; k < 2; k++) {
                float err = ((x3*t + x2)*t + x1)*t + a.x - qn.x;
                float der = (3.0*x3*t + 2.0*x2)*t + x1;
                t = clamp(t - err / max(der, 0.0001), 0.0, 1.0);
            }
            float s = 1.0 - t;
            float2 tan = 3.0*s*s*(b - a) + 6.0*s*t*(c - b) + 3.0*t*t*(d - c);
            float dist = (qn.y - cubic(a, b, c, d, t).y) * r * tan.x / max(length(tan), 0.0001);
            return smoothstep(-0.5, 0.5, dist) * smoothstep(-0.5, 0.5, min(q.x, q.y)) * param.z;
        }
        """;

    // Single-tile layer shader registered as the base tile effect.
    private static final String LAYER_SHADER = """
        uniform shader sksl_layer;
        uniform shader sksl_background;
        uniform float sksl_left, sksl_top, sksl_right, sksl_bottom, sksl_alpha;
        uniform float smoothCorner;
        uniform float saturationAmount;
        uniform float brightnessBoost;
        uniform float cornerRadius;
        uniform float2 shapeSize;
        uniform float4 shapeClip;
        uniform float4 clipHole, clipHoleRadii;
        uniform float notificationShape;
        uniform float4 notificationCorners;
        uniform float4 corner0, corner1, corner2, corner3;
        float2 cubic(float2 a, float2 b, float2 c, float2 d, float t) {
            float s = 1.0 - t;
            return s*s*s*a + 3.0*s*s*t*b + 3.0*s*t*t*c + t*t*t*d;
        }
        float mask(float2 p) {
            float2 size = float2(sksl_right-sksl_left,sksl_bottom-sksl_top);
            float2 local = (p-float2(sksl_left,sksl_top))*shapeSize/size;
            if (local.x < shapeClip.x || local.y < shapeClip.y
                    || local.x >= shapeClip.z || local.y >= shapeClip.w) return 0.0;
            // QSContainerImpl clips OUT the notification area. Its two top
            // corners are rounded; the bottom corners remain square.
            if (local.x >= clipHole.x && local.x < clipHole.z
                    && local.y >= clipHole.y && local.y < clipHole.w) {
                float2 r = min(clipHoleRadii.xy,(clipHole.zw-clipHole.xy)*0.5);
                if (r.x <= 0.0 || r.y <= 0.0 || local.y >= clipHole.y+r.y
                        || (local.x >= clipHole.x+r.x && local.x <= clipHole.z-r.x)) return 0.0;
                float2 center = float2(local.x < (clipHole.x+clipHole.z)*0.5
                        ? clipHole.x+r.x : clipHole.z-r.x,clipHole.y+r.y);
                if (length((local-center)/r) <= 1.0) return 0.0;
            }
            float scale = min(size.x/shapeSize.x,size.y/shapeSize.y);
            float2 q = min(p-float2(sksl_left,sksl_top),float2(sksl_right,sksl_bottom)-p)*shapeSize/size;
            if (q.x < -0.5 || q.y < -0.5) return 0.0;
            if (smoothCorner < 0.5) {
                float radius = notificationShape > 0.5
                        ? (local.x < shapeSize.x*0.5
                            ? (local.y < shapeSize.y*0.5 ? notificationCorners.x : notificationCorners.w)
                            : (local.y < shapeSize.y*0.5 ? notificationCorners.y : notificationCorners.z))
                        : cornerRadius;
                radius = min(radius,min(shapeSize.x,shapeSize.y)*0.5);
                float distance = radius > 0.0
                        ? radius - length(max(float2(radius)-q,float2(0.0))) : min(q.x,q.y);
                return smoothstep(-0.5,0.5,distance*scale);
            }
            if (q.x >= corner3.x || q.y >= corner0.y)
                return smoothstep(-0.5,0.5,min(q.x,q.y)*scale);
            if (q.x <= 0.0 || q.y <= 0.0) return 0.0;
            float2 a = corner0.xy, b = corner0.zw, c = corner1.xy, d = corner1.zw;
            if (q.x > d.x) { a = d; b = corner2.xy; c = corner2.zw; d = corner3.xy; }
            // The native curves are monotonic. The vertical-tangent segment starts
            // quadratically; seed it with sqrt(x), then use four bounded Newton steps.
            float x3 = -a.x + 3.0*b.x - 3.0*c.x + d.x;
            float x2 = 3.0*a.x - 6.0*b.x + 3.0*c.x;
            float x1 = 3.0*(b.x-a.x);
            float ratio = clamp((q.x-a.x)/(d.x-a.x),0.0,1.0);
            float t = x1 == 0.0 ? sqrt(ratio) : ratio;
            for (int i = 0; i < 4; i++) {
                float error = ((x3*t+x2)*t+x1)*t+a.x-q.x;
                float derivative = (3.0*x3*t+2.0*x2)*t+x1;
                t = clamp(t-error/max(derivative,0.0001),0.0,1.0);
            }
            float s = 1.0-t;
            float2 tangent = 3.0*s*s*(b-a) + 6.0*s*t*(c-b) + 3.0*t*t*(d-c);
            float distance = (q.y-cubic(a,b,c,d,t).y) * tangent.x / max(length(tangent), 0.0001);
            return smoothstep(-0.5,0.5,distance*scale)
                    * smoothstep(-0.5,0.5,min(q.x,q.y)*scale);
        }
        half4 main(float2 p) {
            half4 layer = sksl_layer.eval(p);
            // Regions are composed recursively across the whole window. Avoid sampling
            // the backdrop or solving the corner curve where this tile cannot contribute.
            if (sksl_alpha <= 0.0 || layer.a >= 1.0) return layer;
            float coverage = mask(p)*sksl_alpha;
            if (coverage <= 0.0) return layer;
            half4 background = sksl_background.eval(p);
            half luminance = dot(background.rgb, half3(0.2126,0.7152,0.0722));
            half3 saturated = clamp(half3(luminance) + (background.rgb-half3(luminance))*(1.0+saturationAmount), 0.0, background.a);
            // Only dark mode boosts brightness; preserve premultiplied alpha.
            half3 brightened = min(saturated*(1.0+brightnessBoost), half3(background.a));
            half4 composed = layer + half4(brightened,background.a)*(1.0-layer.a);
            return mix(layer,composed,coverage);
        }
        """;

}
