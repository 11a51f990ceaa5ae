/*
 * Hooks the system UI notification swipe helper so that, while enabled, a dismissible notification
 * row's horizontal displacement follows a MediaSwipeMotion curve instead of the raw finger
 * distance. onDownUpdate starts a per-helper State. onTouchEvent feeds MOVE and UP events into
 * that State and publishes it in a thread-local, so the nested setTranslation and onMoveUpdate
 * calls can substitute the computed position. When the motion reports a change, the row plays
 * haptic feedback and eases to the new target with a short animator. Snapping, resetting,
 * detaching, extra pointers and terminal events all end the State.
 */
package dev.ralrolio.flymemod;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NotificationSwipeHooks {
    private static final String BASE = "com.android.systemui.SwipeHelper";
    private static final String HELPER = "com.android.systemui.statusbar.notification.stack.NotificationSwipeHelper";
    private final BiConsumer<String, Throwable> log;
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final Class<?> helperClass, rowClass;
    private final Field touched, swiping, longPress, menuIntercepting, baseTranslation, initialTouch;
    private final Method canDismiss, getTranslation, setTranslation, updateProgress;
    private final int haptic;
    /**
     * States are keyed weakly by helper instance, so a collected helper drops its State, and each
     * State holds its helper only weakly too.
     */
    private final Map<Object, State> states = new WeakHashMap<>();
    // State whose drag is being handled by the current onTouchEvent call on this thread
    private final ThreadLocal<State> moving = new ThreadLocal<>();

    /**
     * Resolves every reflected member up front, so a missing class, field or method throws from
     * the constructor rather than mid-gesture. The haptic constant is read once from the static
     * FLYME_SLIDE_HORIZONTAL field.
     */
    NotificationSwipeHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        helperClass = loader.loadClass(HELPER);
        rowClass = loader.loadClass("com.android.systemui.statusbar.notification.row.ExpandableNotificationRow");
        Class<?> base = loader.loadClass(BASE);
        touched = base.getField("mTouchedView");
        swiping = base.getField("mIsSwiping");
        longPress = base.getField("mLongPressSent");
        menuIntercepting = base.getField("mMenuRowIntercepting");
        baseTranslation = base.getField("mTranslation");
        initialTouch = base.getField("mInitialTouchPos");
        canDismiss = loader.loadClass("com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout")
                .getDeclaredMethod("canChildBeDismissed", View.class);
        getTranslation = helperClass.getDeclaredMethod("getTranslation", View.class);
        setTranslation = helperClass.getDeclaredMethod("setTranslation", View.class, float.class);
        updateProgress = base.getDeclaredMethod("updateSwipeProgressFromOffset", View.class, boolean.class);
        haptic = loader.loadClass("android.view.HapticFeedbackConstants").getField("FLYME_SLIDE_HORIZONTAL").getInt(null);

        // Fail early if any hooked method is missing
        base.getDeclaredMethod("onTouchEvent", MotionEvent.class);
        base.getDeclaredMethod("isSwipeDismissible");
        base.getDeclaredMethod("resetSwipeStates", boolean.class);
        helperClass.getDeclaredMethod("onDownUpdate", View.class, MotionEvent.class);
        helperClass.getDeclaredMethod("onMoveUpdate", View.class, MotionEvent.class, float.class, float.class);
        helperClass.getDeclaredMethod("snapChild", View.class, float.class, float.class);
        helperClass.getDeclaredMethod("getViewTranslationAnimator", View.class, float.class,
                ValueAnimator.AnimatorUpdateListener.class);
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize) throws ReflectiveOperationException {
        // The original runs first so the base class has recorded the touched view before a fresh
        // State is begun for this helper.
        installer.hook(HELPER, "onDownUpdate", chain -> {
            Object ret = chain.proceed();
            Object owner = chain.getThisObject();
            State state = states.computeIfAbsent(owner, State::new);
            state.begin((View) chain.getArg(0), (MotionEvent) chain.getArg(1));
            return ret;
        }, View.class, MotionEvent.class);

        installer.hook(BASE, "onTouchEvent", chain -> {
            Object owner = chain.getThisObject();
            // Only NotificationSwipeHelper instances are handled, and other SwipeHelper subclasses
            // pass straight through.
            if (!helperClass.isInstance(owner)) return chain.proceed();
            State state = states.get(owner);
            var event = (MotionEvent) chain.getArg(0);
            int action = event.getActionMasked();
            boolean terminal = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            // The previous thread-local value is saved and restored in finally, so a nested touch
            // call cannot leak its State.
            var previous = moving.get();
            try {
                if (state != null && state.active) {
                    if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                        // A second pointer ends the custom behaviour for the rest of the gesture,
                        // because stop clears active.
                        state.stop();
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        state.cancelTransition();
                    } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                        state.prepare(event);
                    }
                    // Publishing only for MOVE limits the setTranslation and onMoveUpdate
                    // overrides to move handling inside proceed.
                    if (state.active && state.dragging && action == MotionEvent.ACTION_MOVE) moving.set(state);
                    // On UP the easing is dropped and the row is placed exactly on target before
                    // the original up handling runs.
                    if (state.active && state.dragging && action == MotionEvent.ACTION_UP) {
                        state.cancelTransition();
                        state.lag = 0;
                        state.apply();
                    }
                }
                return chain.proceed();
            } finally {
                moving.set(previous);
                // UP and CANCEL always end the State after the original has run, even if it threw.
                if (state != null && terminal) state.stop();
            }
        }, MotionEvent.class);

        // Only the row this helper is dragging is redirected, and calls made by apply itself pass
        // through unchanged. For example, a target of 40 and a lag of -12 make the row translate
        // to 28, whatever value the helper computed.
        installer.hook(HELPER, "setTranslation", chain -> {
            var state = moving.get();
            if (state == null || !state.active || state.applying
                    || state.owner.get() != chain.getThisObject() || state.row.get() != chain.getArg(0)) {
                return chain.proceed();
            }
            state.displayed = state.target + state.lag;
            return chain.proceed(new Object[]{chain.getArg(0), state.displayed});
        }, View.class, float.class);

        // Replaces the translation arguments with the displayed position and its offset from the
        // base translation captured at drag start.
        installer.hook(HELPER, "onMoveUpdate", chain -> {
            var state = moving.get();
            if (state == null || !state.active || state.owner.get() != chain.getThisObject()
                    || state.row.get() != chain.getArg(0)) return chain.proceed();
            return chain.proceed(new Object[]{chain.getArg(0), chain.getArg(1),
                    state.displayed, state.displayed - state.base});
        }, View.class, MotionEvent.class, float.class, float.class);

        // While a drag is active and the motion does not follow the finger, the gesture is
        // reported as not dismissible.
        installer.hook(BASE, "isSwipeDismissible", chain -> {
            var state = states.get(chain.getThisObject());
            if (state != null && state.active && state.dragging && !state.motion.followsFinger()) {
                return false;
            }
            return chain.proceed();
        });
        // Reset, snap and animated translation each end the custom drag before the original runs.
        // Snap and the animator do so only when their view is the tracked row.
        installer.hook(BASE, "resetSwipeStates", chain -> {
            stop(chain.getThisObject(), null);
            return chain.proceed();
        }, boolean.class);
        installer.hook(HELPER, "snapChild", chain -> {
            stop(chain.getThisObject(), (View) chain.getArg(0));
            return chain.proceed();
        }, View.class, float.class, float.class);
        installer.hook(HELPER, "getViewTranslationAnimator", chain -> {
            stop(chain.getThisObject(), (View) chain.getArg(0));
            return chain.proceed();
        }, View.class, float.class, ValueAnimator.AnimatorUpdateListener.class);

        // helperClass.getSuperclass() is taken as SwipeHelper, and these methods are passed to the
        // caller-supplied deoptimize callback.
        Class<?> base = helperClass.getSuperclass();
        deoptimize.accept(base.getDeclaredMethod("onTouchEvent", MotionEvent.class));
        deoptimize.accept(base.getDeclaredMethod("onInterceptTouchEvent", MotionEvent.class));
        deoptimize.accept(base.getDeclaredMethod("isDismissGesture", MotionEvent.class));
        deoptimize.accept(helperClass.getDeclaredMethod("handleUpEvent",
                MotionEvent.class, View.class, float.class, float.class));
    }

    /**
     * A null view stops whatever row the owner's State tracks; otherwise only a matching row is
     * stopped.
     */
    private void stop(Object owner, View view) {
        var state = states.get(owner);
        if (state != null && (view == null || state.row.get() == view)) state.stop();
    }

    /**
     * Does nothing while the feature is enabled. Once it is disabled, each drag in progress is
     * moved to the native finger offset without easing and then stopped. The loop iterates over a
     * snapshot of the states.
     */
    void refresh() {
        if (enabled.getAsBoolean()) return;
        for (var state : new ArrayList<>(states.values())) {
            state.cancelTransition();
            if (state.active && state.dragging) {
                // For example, a base of 0 and a finger 150 px right of the helper's initial touch
                // put the row at 150.
                state.target = state.base + state.nativeDistance;
                state.lag = 0;
                state.apply();
            }
            state.stop();
        }
    }

    private final class State implements View.OnAttachStateChangeListener {
        final WeakReference<Object> owner;
        WeakReference<View> row = new WeakReference<>(null);
        MediaSwipeMotion motion;
        ValueAnimator transition;
        /**
         * downX is the raw X at down, and base is the helper's translation when dragging began.
         * target is base plus the motion output, and lag is the easing offset still to close, so
         * displayed is target + lag.
         */
        float downX, nativeDistance, base, target, displayed, lag;
        /**
         * active means the row qualified at down, dragging is set on the first MOVE after the
         * helper reports swiping, and applying marks calls made from apply.
         */
        boolean active, dragging, applying;

        State(Object owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Any earlier gesture is stopped first. settings receives the view's Context before the
         * enabled check, and rows of another class or that cannot be dismissed leave the State
         * inactive.
         */
        void begin(View view, MotionEvent event) throws ReflectiveOperationException {
            stop();
            settings.accept(view.getContext());
            if (!enabled.getAsBoolean() || !rowClass.isInstance(view) || !(Boolean) canDismiss.invoke(null, view)) return;
            row = new WeakReference<>(view);
            downX = event.getRawX();
            // Each gesture gets a fresh motion scaled by display density.
            motion = new MediaSwipeMotion(view.getResources().getDisplayMetrics().density);
            active = true;
            view.addOnAttachStateChangeListener(this);
        }

        /**
         * The State is stopped whenever the helper touches another view, a long press or menu
         * interception occurred, the row is no longer dismissible or the feature is off.
         */
        void prepare(MotionEvent event) throws ReflectiveOperationException {
            Object owner = this.owner.get();
            View view = row.get();
            if (owner == null || view == null || touched.get(owner) != view || !enabled.getAsBoolean()
                    || !(Boolean) canDismiss.invoke(null, view) || longPress.getBoolean(owner)
                    || menuIntercepting.getBoolean(owner)) {
                stop();
                return;
            }
            // Nothing is tracked until the helper itself marks the gesture as swiping.
            if (!swiping.getBoolean(owner)) return;
            if (!dragging) {
                if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return;
                dragging = true;
                // base and displayed are captured once at drag start, so later targets are
                // measured from where the row was.
                base = baseTranslation.getFloat(owner);
                displayed = (float) getTranslation.invoke(owner, view);
                lag = 0;
            }
            // nativeDistance compares view-local X with the helper's initial touch and is used
            // only by refresh. distance uses raw screen X against downX and drives the motion.
            nativeDistance = event.getX() - initialTouch.getFloat(owner);
            float distance = event.getRawX() - downX;
            boolean changed = motion.update(distance);
            target = base + motion.target(distance);
            if (changed) {
                // Ease from the current position to the new target instead of jumping
                cancelTransition();
                // lag starts as the jump the new target would cause, and the animator takes it to
                // zero over 90 ms. For example, displayed 60 and a new target of 100 give a lag of
                // -40, so the row starts at 60 and decelerates to 100.
                lag = displayed - target;
                // A failing haptic call is only logged, so the transition still starts.
                try {
                    view.performHapticFeedback(haptic);
                } catch (RuntimeException error) {
                    log.accept("Cannot play notification swipe threshold feedback", error);
                }
                transition = ValueAnimator.ofFloat(lag, 0);
                transition.setDuration(MediaSwipeMotion.TRANSITION_MS);
                transition.setInterpolator(new DecelerateInterpolator());
                transition.addUpdateListener(value -> {
                    lag = (float) value.getAnimatedValue();
                    apply();
                });
                transition.start();
            }
        }

        void apply() {
            Object owner = this.owner.get();
            View view = row.get();
            if (!active || !dragging || owner == null || view == null) return;
            try {
                // This re-checks that the helper still swipes this row, because animator callbacks
                // can arrive after the gesture moved on.
                if (touched.get(owner) != view || !swiping.getBoolean(owner)
                        || !(Boolean) canDismiss.invoke(null, view)) {
                    stop();
                    return;
                }
                // applying lets the setTranslation hook pass this call through, and the swipe
                // progress is then recomputed from the new offset.
                applying = true;
                displayed = target + lag;
                setTranslation.invoke(owner, view, displayed);
                updateProgress.invoke(owner, view, true);
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot update notification swipe displacement", error);
                stop();
            } finally {
                applying = false;
            }
        }

        void cancelTransition() {
            if (transition == null) return;
            transition.cancel();
            transition = null;
        }

        /**
         * Repeated calls are harmless: it cancels easing, detaches the listener from the tracked
         * row and clears both flags, leaving owner and motion as they were.
         */
        void stop() {
            cancelTransition();
            View view = row.get();
            if (view != null) view.removeOnAttachStateChangeListener(this);
            row.clear();
            dragging = active = false;
        }

        @Override public void onViewAttachedToWindow(View view) {}

        /**
         * A row leaving the window ends the drag, so no animator keeps translating it.
         */
        @Override public void onViewDetachedFromWindow(View view) { stop(); }
    }
}
