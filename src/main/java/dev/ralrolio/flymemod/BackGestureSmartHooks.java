/*
 * Hooks SystemUI's edge back-gesture handler and its back panel view so that, while the enabled
 * supplier returns true, each gesture is judged by the direction of its first move and back is
 * triggered by a position boundary instead of by the stock decision. The constructor resolves
 * every field and method by reflection, so a missing member fails construction before any hook
 * exists. The handler's onMotionEvent hook computes a per-handler first-move verdict (1 inward, -1
 * outward, 0 undecided) and copies it into the panel view's state. The view hooks combine that
 * verdict with edge bounds captured on ACTION_DOWN to set or clear the trigger flag and to veto
 * triggerBack. Per-object state lives in weak maps keyed by handler or view, and refresh reruns
 * the ML-model update on every handler seen so far.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class BackGestureSmartHooks {
    private final Class<?> handler;
    private final Field context;
    private final Field allowed;
    private final Field crossed;
    private final Field down;
    private final Field slop;
    private final Field animation;
    private final Field plugin;
    private final Field leftEdge;
    private final Field trackpad;
    private final Field handlingEnabled;
    private final Field useML;
    private final Field uiThread;
    private final Method executor;
    private final Field edgeLeft;
    private final Field edgeRight;
    private final Field mlWidth;
    private final Field displaySize;
    private final Field leftInset;
    private final Field rightInset;
    private final Field vibrator;
    private final Field releaseVibration;
    private final Method vibrationEffect;
    private final Method vibrate;
    private final Method updateML;
    private final Method pilfer;
    private final Class<?> view;
    private final Method viewContext;
    private final Field startX;
    private final Field startY;
    private final Field triggerBackFlag;
    private final Field dragSlopPassed;
    private final Field swipeThreshold;
    private final Field leftPanel;
    private final Method cancelGesture;
    private final Method cancelBack;
    private final Class<?> listener;
    private final Field listenerOwner;
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    /**
     * Weak keys let a discarded handler or view drop its state. The synchronized wrapper only
     * covers single calls, so handlerState and viewState also hold the map's lock across their get
     * and put.
     */
    private final Map<Object, HandlerState> handlerStates = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Object, ViewState> viewStates = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * These three caches are filled lazily on first use; volatile makes each written reference
     * visible to other threads.
     */
    private volatile Class<?> cachedBackAnimationClass;
    private volatile Method cachedThresholdCrossed;
    private volatile Object cachedVibrationEffect;
    /**
     * Output buffer for BackGestureMotion.firstDisplacement. After a true return it holds the x
     * and y displacement, which the direction policy reads at once.
     */
    private final float[] firstMoveScratch = new float[2];

    /**
     * Throws ReflectiveOperationException as soon as any class, field or method name or signature
     * is absent.
     */
    BackGestureSmartHooks(
            ClassLoader loader,
            Consumer<Context> settings,
            BooleanSupplier enabled,
            BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        handler = loader.loadClass(
                "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler"
        );
        context = handler.getDeclaredField("mContext");
        allowed = handler.getDeclaredField("mAllowGesture");
        crossed = handler.getDeclaredField("mThresholdCrossed");
        down = handler.getDeclaredField("mDownPoint");
        slop = handler.getDeclaredField("mTouchSlop");
        animation = handler.getDeclaredField("mBackAnimation");
        plugin = handler.getDeclaredField("mEdgeBackPlugin");
        leftEdge = handler.getDeclaredField("mIsOnLeftEdge");
        trackpad = handler.getDeclaredField("mIsTrackpadThreeFingerSwipe");
        handlingEnabled = handler.getDeclaredField("mIsGestureHandlingEnabled");
        useML = handler.getDeclaredField("mUseMLModel");
        uiThread = handler.getDeclaredField("mUiThreadContext");
        // The executor getter is looked up on the declared type of mUiThreadContext; refresh calls
        // it to reach each handler's UI thread.
        executor = uiThread.getType().getMethod("getExecutor");
        edgeLeft = handler.getDeclaredField("mEdgeWidthLeft");
        edgeRight = handler.getDeclaredField("mEdgeWidthRight");
        mlWidth = handler.getDeclaredField("mMLEnableWidth");
        displaySize = handler.getDeclaredField("mDisplaySize");
        leftInset = handler.getDeclaredField("mLeftInset");
        rightInset = handler.getDeclaredField("mRightInset");
        vibrator = handler.getDeclaredField("mVibrator");
        releaseVibration = handler.getDeclaredField("mEdgeBackVibrateFeedBack");
        for (Field field : new Field[] {context, allowed, crossed, down, slop, animation, plugin,
                leftEdge, trackpad, handlingEnabled, useML, uiThread, edgeLeft, edgeRight, mlWidth,
                displaySize, leftInset, rightInset, vibrator, releaseVibration}) {
            field.setAccessible(true);
        }
        Class<?> effectClass = loader.loadClass("android.os.VibrationEffect");
        vibrationEffect = effectClass.getMethod("get", int.class);
        vibrate = vibrator.getType().getMethod("vibrate", effectClass);
        updateML = handler.getMethod("updateMLModelState");
        // The result is discarded: the lookup only makes construction fail when this three-int
        // method is missing, since install hooks it by name with the same parameters.
        handler.getDeclaredMethod(
                "getBackGesturePredictionsCategory",
                int.class,
                int.class,
                int.class
        );
        // pilferPointers is looked up with getDeclaredMethod and made accessible so the move hook
        // can invoke it directly.
        pilfer = handler.getDeclaredMethod("pilferPointers");
        pilfer.setAccessible(true);
        view = loader.loadClass("com.flyme.systemui.navigationbar.gestural.EdgeBackView");
        viewContext = view.getMethod("getContext");
        // The whetherTriggerBack hook returns null without proceeding when enabled, which only
        // fits a void method, so any other return type aborts construction.
        if (view.getMethod("whetherTriggerBack", MotionEvent.class).getReturnType() != void.class) {
            throw new NoSuchMethodException("whetherTriggerBack must return void");
        }
        startX = view.getField("mStartX");
        startY = view.getField("mStartY");
        triggerBackFlag = view.getField("mTriggerBack");
        dragSlopPassed = view.getField("mDragSlopPassed");
        swipeThreshold = view.getField("mSwipeThreshold");
        leftPanel = view.getField("mIsLeftPanel");
        cancelGesture = handler.getMethod("cancelGesture", MotionEvent.class);
        cancelBack = view.getMethod("cancelBack");
        listener = loader.loadClass(
                handler.getName() + "$SystemUIGestureListener"
        );
        // The outer handler reference of the listener is found by type, not by name, taking the
        // first declared field whose type is exactly the handler class.
        Field owner = null;
        for (Field field : listener.getDeclaredFields()) {
            if (field.getType() == handler) {
                owner = field;
                break;
            }
        }
        if (owner == null) {
            throw new NoSuchFieldException("SystemUIGestureListener outer handler");
        }
        owner.setAccessible(true);
        listenerOwner = owner;
    }

    /**
     * Returns the state for target and creates it on first use. The lock spans lookup and insert,
     * so two threads cannot each create a state for the same key. Creation also registers a
     * handler for refresh.
     */
    private HandlerState handlerState(Object target) {
        synchronized (handlerStates) {
            HandlerState state = handlerStates.get(target);
            if (state == null) {
                state = new HandlerState();
                handlerStates.put(target, state);
            }
            return state;
        }
    }

    private ViewState viewState(Object target) {
        synchronized (viewStates) {
            ViewState state = viewStates.get(target);
            if (state == null) {
                state = new ViewState();
                viewStates.put(target, state);
            }
            return state;
        }
    }

    /**
     * Each method passed to deoptimize is resolved with getDeclaredMethod, so a missing one throws
     * before any hook below is registered.
     */
    void install(
            SignalHooks.Installer hook,
            Consumer<Method> deoptimize
    ) throws ReflectiveOperationException {
        deoptimize.accept(handler.getDeclaredMethod("onMotionEvent", MotionEvent.class));
        deoptimize.accept(handler.getDeclaredMethod("onInputEvent", InputEvent.class));
        deoptimize.accept(handler.getDeclaredMethod("lambda$updateGestureEvent$18", MotionEvent.class));
        deoptimize.accept(handler.getDeclaredMethod("isWithinTouchRegion", MotionEvent.class));
        deoptimize.accept(handler.getDeclaredMethod("updateIsEnabledInner"));
        // The nested "$4" class and DeviceConfig$Properties are both loaded through the handler's
        // own class loader so the parameter type matches.
        deoptimize.accept(handler.getClassLoader()
                .loadClass(handler.getName() + "$4")
                .getDeclaredMethod(
                        "onPropertiesChanged",
                        handler.getClassLoader().loadClass("android.provider.DeviceConfig$Properties")
                ));
        deoptimize.accept(listener.getDeclaredMethod(
                "onGesturePreTriggerBefore",
                int.class,
                MotionEvent.class
        ));
        deoptimize.accept(listener.getDeclaredMethod(
                "onGesturePreTrigger",
                int.class,
                MotionEvent.class
        ));
        deoptimize.accept(listener.getDeclaredMethod("onGestureTriggered", int.class, MotionEvent.class));
        deoptimize.accept(view.getDeclaredMethod("handleMoveEvent", MotionEvent.class));
        deoptimize.accept(view.getDeclaredMethod("onMotionEvent", MotionEvent.class));
        // While enabled, mIsGestureHandlingEnabled is forced false during the original call under
        // the handler's monitor and restored in finally, even if proceed throws. The log line is
        // written only when useML was true beforehand.
        hook.hook(handler.getName(), "updateMLModelState", chain -> {
            Object self = chain.getThisObject();
            prepare(self);
            if (!enabled.getAsBoolean()) {
                return chain.proceed();
            }
            synchronized (self) {
                boolean oldHandling = handlingEnabled.getBoolean(self);
                boolean oldML = useML.getBoolean(self);
                handlingEnabled.setBoolean(self, false);
                try {
                    Object result = chain.proceed();
                    if (oldML) {
                        log.accept(
                                "SystemUI back gesture ML disabled and classifier released",
                                null
                        );
                    }
                    return result;
                } finally {
                    handlingEnabled.setBoolean(self, oldHandling);
                }
            }
        });
        // When enabled, the original never runs and the category is always -1. prepare still runs
        // first, so settings sees the handler's context either way.
        hook.hook(handler.getName(), "getBackGesturePredictionsCategory", chain -> {
            prepare(chain.getThisObject());
            return enabled.getAsBoolean() ? Integer.valueOf(-1) : chain.proceed();
        }, int.class, int.class, int.class);
        // Only prepares: this registers the handler for refresh and passes its context to settings
        // before the original runs.
        hook.hook(handler.getName(), "isWithinTouchRegion", chain -> {
            Object self = chain.getThisObject();
            prepare(self);
            return chain.proceed();
        }, MotionEvent.class);
        // For trigger types 3 and 4 on ACTION_DOWN, the down time is recorded. The handler hook
        // later compares it with each event's down time to recognise a gesture started by the
        // service.
        hook.hook(listener.getName(), "onGesturePreTrigger", chain -> {
            Integer triggerType = (Integer) chain.getArg(0);
            MotionEvent event = (MotionEvent) chain.getArg(1);
            if ((triggerType == 3 || triggerType == 4)
                    && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                HandlerState state = handlerState(listenerOwner.get(chain.getThisObject()));
                state.serviceDownTime = event.getDownTime();
            }
            return chain.proceed();
        }, int.class, MotionEvent.class);
        // Long.MIN_VALUE is the sentinel for "no service gesture", so a cancelled service gesture
        // stops matching later events.
        hook.hook(listener.getName(), "onGestureCanceled", chain -> {
            Integer triggerType = (Integer) chain.getArg(0);
            if (triggerType == 3 || triggerType == 4) {
                HandlerState state = handlerState(listenerOwner.get(chain.getThisObject()));
                state.serviceDownTime = Long.MIN_VALUE;
            }
            return chain.proceed();
        }, int.class);
        hook.hook(handler.getName(), "onMotionEvent", chain -> {
            Object self = chain.getThisObject();
            MotionEvent event = (MotionEvent) chain.getArg(0);
            int action = event.getActionMasked();
            // Context and settings are refreshed once per gesture, on its first event, instead of
            // on every move.
            if (action == MotionEvent.ACTION_DOWN) {
                prepare(self);
            }
            boolean enabledNow = enabled.getAsBoolean();
            HandlerState state = handlerState(self);
            // On DOWN, the current plugin view is linked back to this handler and the verdict is
            // reset. A recorded service down time survives only if it matches this DOWN, which
            // needs onGesturePreTrigger to have run before this event.
            if (action == MotionEvent.ACTION_DOWN) {
                Object owned = plugin.get(self);
                if (view.isInstance(owned)) {
                    viewState(owned).handlerOwner = self;
                }
                state.firstMoveVerdict = 0;
                if (event.getDownTime() != state.serviceDownTime) {
                    state.serviceDownTime = Long.MIN_VALUE;
                }
            } else if (enabledNow && action == MotionEvent.ACTION_MOVE) {
                // The verdict is decided once per gesture, on the first move whose displacement
                // passes the threshold. A service gesture uses threshold 0, so its first reported
                // displacement decides.
                if (state.firstMoveVerdict == 0) {
                    boolean fromService = event.getDownTime() == state.serviceDownTime;
                    PointF start = (PointF) down.get(self);
                    float threshold = fromService ? 0 : slop.getFloat(self);
                    if (BackGestureMotion.firstDisplacement(event, start.x, start.y, false,
                            threshold, firstMoveScratch)) {
                        // Gestures started by the gesture service are always accepted
                        boolean inward =
                                fromService
                                        || (trackpad.getBoolean(self)
                                        ? BackGestureDirectionPolicy.isHorizontalFirstMove(
                                        firstMoveScratch[0], firstMoveScratch[1])
                                        : BackGestureDirectionPolicy.isInwardFirstMove(
                                        firstMoveScratch[0], firstMoveScratch[1],
                                        leftEdge.getBoolean(self)));
                        state.firstMoveVerdict = inward ? 1 : -1;
                        // An outward first move cancels the gesture only while it is still
                        // allowed, so a gesture already refused is not cancelled twice.
                        if (!inward && allowed.getBoolean(self)) {
                            cancelGesture.invoke(self, event);
                        }
                    }
                }
                int verdict = state.firstMoveVerdict;
                // The verdict is copied to the view on every move so the view's trigger hooks see
                // it. The owner link is rewritten too, in case the plugin object changed since
                // DOWN.
                if (verdict != 0) {
                    Object owned = plugin.get(self);
                    if (view.isInstance(owned)) {
                        ViewState viewState = viewState(owned);
                        viewState.handlerOwner = self;
                        viewState.firstMoveVerdict = verdict;
                    }
                    // An inward gesture crosses the threshold here once its squared distance from
                    // the down point exceeds slop squared. With slop 8, dx 6 and dy 7 give 85 > 64
                    // and cross, while dx 5 and dy 6 give 61 and do not. Setting mThresholdCrossed
                    // stops the block from running again.
                    if (verdict > 0
                            && allowed.getBoolean(self)
                            && !crossed.getBoolean(self)) {
                        PointF start = (PointF) down.get(self);
                        float dx = event.getX() - start.x;
                        float dy = event.getY() - start.y;
                        float movedSlop = slop.getFloat(self);
                        if (dx * dx + dy * dy > movedSlop * movedSlop) {
                            Object animationValue = animation.get(self);
                            // With no back animation the pointers are pilfered directly; otherwise
                            // the animation's onThresholdCrossed is called.
                            if (animationValue == null) {
                                pilfer.invoke(self);
                            } else {
                                invokeThresholdCrossed(animationValue);
                            }
                            crossed.setBoolean(self, true);
                        }
                    }
                }
            }
            // Resetting in finally clears the per-gesture state after UP or CANCEL even if the
            // original throws.
            try {
                return chain.proceed();
            } finally {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    state.firstMoveVerdict = 0;
                    state.serviceDownTime = Long.MIN_VALUE;
                }
            }
        }, MotionEvent.class);
        hook.hook(view.getName(), "onMotionEvent", chain -> {
            Object self = chain.getThisObject();
            MotionEvent event = (MotionEvent) chain.getArg(0);
            int action = event.getActionMasked();
            boolean enabledNow = enabled.getAsBoolean();
            ViewState state = viewState(self);
            // DOWN is processed even when disabled, so the verdict and bounds reset at the start
            // of every gesture.
            if (!enabledNow && action != MotionEvent.ACTION_DOWN) {
                return chain.proceed();
            }
            synchronized (self) {
                if (action == MotionEvent.ACTION_DOWN) {
                    state.firstMoveVerdict = 0;
                    Object ownerValue = state.handlerOwner;
                    if (ownerValue != null) {
                        // Bounds come from the owner recorded by the handler hook. For example,
                        // edge widths of 40, zero insets and a display 1080 wide give leftBound 40
                        // and rightBound 1040. With no owner, hasBounds stays false and
                        // updateBoundary clears the trigger.
                        state.leftBound = edgeLeft.getInt(ownerValue) + leftInset.getInt(ownerValue);
                        state.rightBound = ((Point) displaySize.get(ownerValue)).x
                                - edgeRight.getInt(ownerValue)
                                - rightInset.getInt(ownerValue);
                        state.hasBounds = true;
                    } else {
                        state.hasBounds = false;
                    }
                } else if (enabledNow && action == MotionEvent.ACTION_MOVE
                        && state.firstMoveVerdict == 0
                        && BackGestureMotion.firstDisplacement(
                        event,
                        startX.getFloat(self),
                        startY.getFloat(self),
                        false,
                        swipeThreshold.getFloat(self),
                        firstMoveScratch
                )) {
                    // The view's own verdict is measured from its start point with its swipe
                    // threshold and panel side, only while still 0. The handler hook also
                    // overwrites it on each move once the handler has decided.
                    state.firstMoveVerdict = BackGestureDirectionPolicy.isInwardFirstMove(
                            firstMoveScratch[0],
                            firstMoveScratch[1],
                            leftPanel.getBoolean(self)
                    ) ? 1 : -1;
                }
                // On UP the trigger flag is recomputed from the final x, without vibration.
                if (enabledNow && action == MotionEvent.ACTION_UP) {
                    updateBoundary(self, state, event, false);
                }
                Object handlerOwner = state.handlerOwner;
                // While enabled, the handler's release-vibration flag is cleared for the duration
                // of the original UP handling and restored in finally, so the original reads false
                // during this call.
                boolean suppressReleaseVibration =
                        enabledNow && action == MotionEvent.ACTION_UP && handlerOwner != null;
                boolean oldRelease = suppressReleaseVibration
                        && releaseVibration.getBoolean(handlerOwner);
                if (suppressReleaseVibration) {
                    releaseVibration.setBoolean(handlerOwner, false);
                }
                try {
                    return chain.proceed();
                } finally {
                    if (suppressReleaseVibration) {
                        releaseVibration.setBoolean(handlerOwner, oldRelease);
                    }
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        state.firstMoveVerdict = 0;
                        state.hasBounds = false;
                    }
                }
            }
        }, MotionEvent.class);
        // While enabled, back is cancelled and the original skipped unless the verdict is inward,
        // bounds are known and the trigger flag is still set.
        hook.hook(view.getName(), "triggerBack", chain -> {
            Object self = chain.getThisObject();
            if (enabled.getAsBoolean()) {
                ViewState state = viewState(self);
                if (state.firstMoveVerdict <= 0
                        || !state.hasBounds
                        || !triggerBackFlag.getBoolean(self)) {
                    triggerBackFlag.setBoolean(self, false);
                    cancelBack.invoke(self);
                    return null;
                }
            }
            return chain.proceed();
        });
        // The settings consumer gets the view's context on every call, enabled or not. When
        // enabled, an outward verdict clears the flag, an undecided one leaves it untouched, and
        // an inward one re-evaluates the boundary with haptic feedback. The original never runs in
        // any of these cases.
        hook.hook(view.getName(), "whetherTriggerBack", chain -> {
            Object self = chain.getThisObject();
            settings.accept((Context) viewContext.invoke(self));
            if (!enabled.getAsBoolean()) {
                return chain.proceed();
            }
            MotionEvent event = (MotionEvent) chain.getArg(0);
            ViewState state = viewState(self);
            synchronized (self) {
                if (state.firstMoveVerdict < 0) {
                    triggerBackFlag.setBoolean(self, false);
                    return null;
                }
                if (state.firstMoveVerdict <= 0) {
                    return null;
                }
                updateBoundary(self, state, event, true);
                return null;
            }
        }, MotionEvent.class);
        log.accept(
                "SystemUI side gesture hooks registered: enabled="
                        + enabled.getAsBoolean()
                        + " ML bypass independent of width",
                null
        );
    }

    /**
     * firstMoveVerdict is 0 while undecided, 1 inward and -1 outward. serviceDownTime holds
     * Long.MIN_VALUE when no service-started gesture is pending.
     */
    private static final class HandlerState {
        int firstMoveVerdict;
        long serviceDownTime = Long.MIN_VALUE;
    }

    /**
     * Bounds are valid only while hasBounds is true. It is set on DOWN when an owner is known and
     * cleared on UP or CANCEL.
     */
    private static final class ViewState {
        int firstMoveVerdict;
        Object handlerOwner;
        float leftBound;
        float rightBound;
        boolean hasBounds;
    }

    /**
     * The method is cached per class and looked up again when the animation object's class differs
     * from the cached one.
     */
    private void invokeThresholdCrossed(Object animationValue) throws ReflectiveOperationException {
        Class<?> animationClass = animationValue.getClass();
        Method method = cachedThresholdCrossed;
        if (method == null || cachedBackAnimationClass != animationClass) {
            method = animationClass.getMethod("onThresholdCrossed");
            cachedThresholdCrossed = method;
            cachedBackAnimationClass = animationClass;
        }
        method.invoke(animationValue);
    }

    /**
     * Inside means x beyond leftBound for a left panel, or before rightBound otherwise. With
     * leftBound 40, x 120 sets the trigger and marks the drag slop passed, while x 30 clears the
     * trigger. Without bounds or an owner, the trigger is simply cleared.
     */
    private void updateBoundary(
            Object view,
            ViewState state,
            MotionEvent event,
            boolean feedback
    ) throws ReflectiveOperationException {
        Object owner = state.handlerOwner;
        if (!state.hasBounds || owner == null) {
            triggerBackFlag.setBoolean(view, false);
            return;
        }
        boolean oldBackTrigger = triggerBackFlag.getBoolean(view);
        boolean inside = false;
        if (state.firstMoveVerdict > 0) {
            inside = leftPanel.getBoolean(view)
                    ? event.getX() > state.leftBound
                    : event.getX() < state.rightBound;
        }
        triggerBackFlag.setBoolean(view, inside);
        if (inside) {
            dragSlopPassed.setBoolean(view, true);
        }
        // Vibration fires only when feedback is requested and the trigger turns from false to
        // true, giving one pulse per crossing. The effect is fetched once through
        // VibrationEffect.get and cached.
        if (feedback && inside && !oldBackTrigger) {
            Object effect = cachedVibrationEffect;
            if (effect == null) {
                effect = vibrationEffect.invoke(null, 31025);
                cachedVibrationEffect = effect;
            }
            vibrate.invoke(vibrator.get(owner), effect);
        }
    }

    /**
     * Creating the handler's state registers it for refresh, then the handler's mContext is passed
     * to settings.
     */
    private void prepare(Object source) throws IllegalAccessException {
        handlerState(source);
        Context current = (Context) context.get(source);
        settings.accept(current);
    }

    /**
     * Keys are copied under the map's lock, because iterating a synchronized map's view needs that
     * lock. updateMLModelState is then posted to each handler's UI executor. A failure to schedule
     * or run it is logged for that handler and does not stop the others.
     */
    void refresh() {
        ArrayList<Object> snapshot;
        synchronized (handlerStates) {
            snapshot = new ArrayList<>(handlerStates.keySet());
        }
        for (Object source : snapshot) {
            try {
                Executor snapshotExecutor = (Executor) executor.invoke(uiThread.get(source));
                snapshotExecutor.execute(() -> {
                    try {
                        updateML.invoke(source);
                    } catch (ReflectiveOperationException error) {
                        log.accept("Cannot refresh back gesture ML policy", error);
                    }
                });
            } catch (ReflectiveOperationException error) {
                log.accept("Cannot schedule back gesture ML policy", error);
            }
        }
    }

    /**
     * Euclidean distance between the point and the start via Math.hypot; a point 3 across and 4
     * down from the start gives 5.
     */
    static double distance(float x, float y, float startX, float startY) {
        return Math.hypot(x - startX, y - startY);
    }
}
