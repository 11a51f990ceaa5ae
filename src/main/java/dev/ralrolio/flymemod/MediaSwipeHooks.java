/*
 * Takes over horizontal swipes on the media carousel's scroll view. The content follows the finger
 * with damping inside a threshold and follows it fully beyond it. A State per scroll view, kept in
 * a weak map, is created when a handler is first seen and tracks one gesture at a time: the
 * ViewGroup.dispatchTouchEvent hook starts it on ACTION_DOWN, passes later events through
 * before(), and ends it on UP or CANCEL. While a state is active, the scroll view's intercept and
 * touch hooks forward to the handler, the handler's own onScroll is bypassed, and descendants
 * cannot disallow interception. Bounds, width or disable changes and detaching abort a drag and
 * swallow the rest of its gesture.
 */
package dev.ralrolio.flymemod;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class MediaSwipeHooks {
    private static final String HANDLER =
            "com.android.systemui.media.controls.ui.view.MediaCarouselScrollHandler";
    private static final String SCROLL =
            "com.android.systemui.media.controls.ui.view.MediaScrollView";

    /**
     * Keyed weakly by scroll view so an entry can go when its view does; observe() is the only
     * place entries are added, one per view.
     */
    private final Map<View, State> states = new WeakHashMap<>();
    /**
     * Scratch rectangle reused by every hitsSeekBar check instead of allocating one per seek bar.
     */
    private final Rect seekBarRect = new Rect();
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    private final Field scrollView;
    private final Field mediaContent;
    private final Field disabled;
    private final Method intercept;
    private final Method touch;
    private final Method setTranslation;
    private final Method resetTranslation;
    private final Method setTarget;
    private final Method animatorInstance;
    private final Method animatorCancel;
    private final int horizontalHapticFeedback;
    /**
     * Count of states with active set, so the requestDisallowInterceptTouchEvent hook can skip its
     * parent walk when no gesture runs; begin increments it and stop decrements it, never below 0.
     */
    private int activeCount;

    /**
     * Resolves every reflective member up front, so a missing class, field or method throws here
     * rather than mid-gesture; onScroll and onFling are looked up only for that check and are not
     * kept.
     */
    MediaSwipeHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        Class<?> handler = loader.loadClass(HANDLER);
        Class<?> scroll = loader.loadClass(SCROLL);
        this.scrollView = handler.getField("scrollView");
        this.mediaContent = handler.getField("mediaContent");
        this.disabled = handler.getField("scrollingDisabled");
        this.intercept = handler.getMethod("onInterceptTouch", MotionEvent.class);
        this.touch = handler.getMethod("onTouch", MotionEvent.class);
        this.setTranslation = handler.getMethod("setContentTranslation", Float.TYPE);
        this.resetTranslation = handler.getMethod("resetTranslation", Boolean.TYPE);
        this.setTarget = scroll.getMethod("setAnimationTargetX", Float.TYPE);
        handler.getDeclaredMethod("onScroll", MotionEvent.class, MotionEvent.class,
                Float.TYPE);
        handler.getDeclaredMethod("onFling", Float.TYPE, Float.TYPE);
        Class<?> animator = loader.loadClass("com.android.wm.shell.shared.animation.PhysicsAnimator");
        this.animatorInstance = animator.getMethod("getInstance", Object.class);
        this.animatorCancel = animator.getMethod("cancel");
        this.horizontalHapticFeedback = loader.loadClass("android.view.HapticFeedbackConstants")
                .getField("FLYME_SLIDE_HORIZONTAL").getInt(null);
    }

    void install(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        // New bounds change the scroll range that startScroll and apply's maximum were based on,
        // so any running drag is aborted before the real method runs.
        installer.hook(HANDLER, "setCarouselBounds", chain -> {
            observe(chain.getThisObject()).abort();
            return chain.proceed();
        }, Integer.TYPE, Integer.TYPE);
        installer.hook(HANDLER, "setPlayerWidthPlusPadding", chain -> {
            observe(chain.getThisObject()).abort();
            return chain.proceed();
        }, Integer.TYPE);
        // Only disabling aborts; enabling passes straight through, and begin refuses gestures
        // while scrollingDisabled is true.
        installer.hook(HANDLER, "setScrollingDisabled", chain -> {
            if ((boolean) chain.getArg(0)) observe(chain.getThisObject()).abort();
            return chain.proceed();
        }, Boolean.TYPE);

        installer.hook("android.view.ViewGroup", "dispatchTouchEvent", chain -> {
            // This hook runs for every ViewGroup in the process, so it returns at once while no
            // carousel has been observed.
            if (states.isEmpty()) return chain.proceed();
            State state = states.get(chain.getThisObject());
            if (state == null) return chain.proceed();
            MotionEvent event = (MotionEvent) chain.getArg(0);
            // A down always reaches begin, which calls stop and so clears any suppressUntilUp left
            // from the previous gesture.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) state.begin(event);
            // An aborted drag swallows the rest of the gesture until it ends.
            if (state.suppressUntilUp) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) state.stop();
                return true;
            }
            if (!state.active) return chain.proceed();
            // before may abort on a second pointer or a cancel, which sets suppressUntilUp if a
            // drag was running, so that event is consumed instead of dispatched.
            state.before(event);
            try {
                return state.suppressUntilUp ? true : chain.proceed();
            } finally {
                // UP and CANCEL end the state only after the real dispatch, so the scroll view
                // still receives the final event.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) state.stop();
            }
        }, MotionEvent.class);
        installer.hook(SCROLL, "onInterceptTouchEvent", chain -> {
            State state = states.get(chain.getThisObject());
            if (state == null || !state.active) return chain.proceed();
            MotionEvent event = (MotionEvent) chain.getArg(0);
            // The handler sees the down so its gesture tracking has a start point; the scroll view
            // then intercepts only once dragging begins, leaving taps to its children.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                intercept.invoke(state.owner.get(), event);
            return state.dragging;
        }, MotionEvent.class);
        installer.hook(SCROLL, "onTouchEvent", chain -> {
            State state = states.get(chain.getThisObject());
            if (state == null || !state.active) return chain.proceed();
            // A gesture judged vertical is swallowed here without reaching the handler.
            if (state.rejected) return true;
            touch.invoke(state.owner.get(), chain.getArg(0));
            return true;
        }, MotionEvent.class);
        installer.hook("android.view.ViewGroup", "requestDisallowInterceptTouchEvent", chain -> {
            // Only requests to disallow are filtered; false, an inactive carousel, or the feature
            // being off pass through unchanged.
            if (activeCount <= 0 || !enabled.getAsBoolean()
                    || !(boolean) chain.getArg(0)) return chain.proceed();
            // Ignore the request when it comes from inside an active media scroll view.
            View current = (View) chain.getThisObject();
            while (current != null) {
                State state = states.get(current);
                // Returning null skips the original call, so descendants of an active scroll view
                // cannot stop it intercepting; begin's own request is made on the scroll view's
                // parent, whose walk starts above the scroll view and passes through.
                if (state != null && state.active) return null;
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            return chain.proceed();
        }, Boolean.TYPE);

        installer.hook(HANDLER, "onScroll", chain -> {
            // Handler hooks find the state through the handler's scrollView field, because the map
            // is keyed by view.
            State state = states.get(scrollView.get(chain.getThisObject()));
            // Reporting the scroll as handled keeps the stock scroll from moving content that
            // apply is positioning.
            if (state != null && state.active && state.dragging) return true;
            return chain.proceed();
        }, MotionEvent.class, MotionEvent.class, Float.TYPE);
        installer.hook(HANDLER, "onFling", chain -> {
            State state = states.get(scrollView.get(chain.getThisObject()));
            // While the drag is still damped inside the threshold, the fling is reported unhandled
            // and the stock fling does not run.
            if (state != null && state.active && !state.motion.followsFinger()) return false;
            return chain.proceed();
        }, Float.TYPE, Float.TYPE);
        // The nested listener's onScroll and onFling methods are passed to the deoptimize consumer
        // after the hooks are registered.
        Class<?> listener = loader.loadClass(HANDLER + "$gestureListener$1");
        deoptimize.accept(listener.getDeclaredMethod("onScroll", MotionEvent.class,
                MotionEvent.class, Float.TYPE, Float.TYPE));
        deoptimize.accept(listener.getDeclaredMethod("onFling", MotionEvent.class,
                MotionEvent.class, Float.TYPE, Float.TYPE));
    }

    /**
     * Returns the existing State for the handler's scroll view, or creates one and registers it as
     * attach listener so a detach aborts; scrollView must be set, since State reads the view's
     * context.
     */
    private State observe(Object owner) throws ReflectiveOperationException {
        ViewGroup view = (ViewGroup) scrollView.get(owner);
        State state = states.get(view);
        if (state == null) {
            state = new State(view, owner);
            states.put(view, state);
            view.addOnAttachStateChangeListener(state);
        }
        return state;
    }

    void onCreated(Object owner) throws ReflectiveOperationException {
        observe(owner);
    }

    /**
     * Acts only when the feature is off, aborting every state over a snapshot of the map's values.
     */
    void refresh() {
        if (enabled.getAsBoolean()) return;
        for (State state : new ArrayList<>(states.values())) state.abort();
    }

    /**
     * Depth-first search for a visible SeekBar whose on-screen rectangle holds the raw point; a
     * non-visible group prunes its whole subtree, and coordinates are truncated, so x 120.8 tests
     * pixel 120.
     */
    private boolean hitsSeekBar(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof SeekBar) {
            return view.getGlobalVisibleRect(seekBarRect) && seekBarRect.contains((int) x, (int) y);
        }
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        // Children are tried from last to first, the topmost in drawing order first.
        for (int i = group.getChildCount() - 1; i >= 0; --i) {
            if (hitsSeekBar(group.getChildAt(i), x, y)) return true;
        }
        return false;
    }

    /**
     * View and handler are held weakly, since a map value that strongly referenced its WeakHashMap
     * key would keep the entry alive.
     */
    private final class State implements View.OnAttachStateChangeListener {
        final WeakReference<ViewGroup> view;
        final WeakReference<Object> owner;
        final int slop;
        /**
         * Created fresh in begin, so the threshold region always restarts at 0 for each gesture.
         */
        MediaSwipeMotion motion;
        ValueAnimator transition;
        float downX;
        float downY;
        float target;
        float distance;
        float displayed;
        /**
         * Gap between the shown offset and target, animated to 0 after a region change; displayed
         * is always target plus lag.
         */
        float lag;
        /**
         * Captured when dragging starts; apply measures every displacement from these two values.
         */
        float startTranslation;
        int startScroll;
        boolean active;
        boolean dragging;
        /**
         * Set once a gesture is judged vertical; before then ignores it, the touch hook swallows
         * it and the parent may intercept again.
         */
        boolean rejected;
        boolean suppressUntilUp;

        State(ViewGroup view, Object owner) {
            this.view = new WeakReference<>(view);
            this.owner = new WeakReference<>(owner);
            this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            abort();
        }

        /**
         * Any previous gesture is reset first. Settings are reloaded from the view's context
         * before enabled is read, so a change applies from the next down. A down with the feature
         * off, with scrolling disabled or on a seek bar leaves the state inactive and the gesture
         * to stock handling.
         */
        void begin(MotionEvent event) throws ReflectiveOperationException {
            stop();
            ViewGroup root = view.get();
            Object handler = owner.get();
            if (root == null || handler == null) return;
            settings.accept(root.getContext());
            if (!enabled.getAsBoolean() || disabled.getBoolean(handler)
                    || hitsSeekBar(root, event.getRawX(), event.getRawY())) return;
            motion = new MediaSwipeMotion(root.getResources().getDisplayMetrics().density);
            downX = event.getRawX();
            downY = event.getRawY();
            displayed = target = distance = lag = 0f;
            active = true;
            ++activeCount;
            rejected = false;
            // Claims the gesture from the parent immediately; it is released when the move turns
            // out vertical, or in stop.
            disallowParent(true);
        }

        void before(MotionEvent event) throws ReflectiveOperationException {
            int action = event.getActionMasked();
            // A second pointer or a cancel abandons the drag.
            if (action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                abort();
                return;
            }
            if (rejected || (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)) return;
            // Measured in raw screen x from the down point, so the distance does not depend on the
            // scroll already applied.
            distance = event.getRawX() - downX;
            float vertical = Math.abs(event.getRawY() - downY);
            if (!dragging) {
                // Nothing is decided until movement exceeds touch slop on either axis; an UP
                // before that leaves dragging false and the gesture stays a tap.
                if (action != MotionEvent.ACTION_MOVE
                        || Math.max(Math.abs(distance), vertical) <= slop) return;
                // Mostly vertical movement is left to the parent.
                if (vertical >= Math.abs(distance)) {
                    rejected = true;
                    disallowParent(false);
                    return;
                }
                dragging = true;
                ViewGroup root = view.get();
                Object handler = owner.get();
                // Any physics animation on the handler is cancelled so it does not move content
                // during the drag, then the starting scroll and translation are recorded.
                animatorCancel.invoke(animatorInstance.invoke(null, handler));
                startScroll = root.getScrollX();
                startTranslation = ((View) mediaContent.get(handler)).getTranslationX();
            }

            // update is true only when the region changes. With density 3 the threshold is 168 px:
            // moving from 100 to 170 changes the target from 22 (100 × 0.22) to 170, and lag
            // becomes 22 − 170 = −148, eased to 0 over 90 ms so the content glides rather than
            // jumps.
            boolean regionChanged = motion.update(distance);
            target = motion.target(distance);
            if (regionChanged) {
                // Ease from the previous position to the new target when the region changes.
                cancelTransition();
                lag = displayed - target;
                vibrate();
                transition = ValueAnimator.ofFloat(lag, 0f);
                transition.setDuration(MediaSwipeMotion.TRANSITION_MS);
                transition.setInterpolator(new DecelerateInterpolator());
                transition.addUpdateListener(animation -> {
                    lag = (float) animation.getAnimatedValue();
                    apply();
                });
                transition.start();
            }
            // On release the easing is dropped, so the final position is exactly the target.
            if (action == MotionEvent.ACTION_UP) {
                cancelTransition();
                lag = 0f;
            }
            apply();
        }

        /**
         * Splits the displayed offset into a clamped scroll plus overscroll translation. With
         * startScroll 500 and startTranslation 0, displayed 200 gives scroll 300, which is applied
         * with no translation if the maximum is 1000. Displayed 600 gives scroll −100, so the view
         * scrolls to 0 with translation 100; scroll 1100 gives translation −100.
         */
        void apply() {
            ViewGroup root = view.get();
            Object handler = owner.get();
            if (!active || !dragging || root == null || handler == null) return;
            try {
                View content = (View) mediaContent.get(handler);
                displayed = target + lag;
                float scroll = startScroll - startTranslation - displayed;
                // Maximum scroll is the content width minus the view's inner width, floored at 0
                // when the content fits.
                int maximum = Math.max(0, content.getWidth() - root.getWidth()
                        + root.getPaddingLeft() + root.getPaddingRight());
                int actual = Math.max(0, Math.min(maximum, Math.round(scroll)));
                root.scrollTo(actual, root.getScrollY());
                // Whatever lies beyond the scroll range becomes content translation.
                float translation = scroll < 0f ? -scroll : scroll > maximum ? maximum - scroll : 0f;
                setTranslation.invoke(handler, translation);
                // The scroll view's animation target is kept equal to the content translation just
                // set.
                setTarget.invoke(root, translation);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                log.accept("Cannot update media swipe displacement", exception);
                // A reflective failure ends the gesture rather than leaving a half-applied drag.
                stop();
            }
        }

        /**
         * Played on every region change, including the move back inside the threshold.
         */
        void vibrate() {
            ViewGroup root = view.get();
            if (root == null) return;
            try {
                root.performHapticFeedback(horizontalHapticFeedback);
            } catch (RuntimeException exception) {
                log.accept("Cannot play media swipe threshold feedback", exception);
            }
        }

        void cancelTransition() {
            if (transition == null) return;
            transition.cancel();
            transition = null;
        }

        /**
         * Repeated calls are harmless: only an active state decrements activeCount and releases
         * the parent.
         */
        void stop() {
            cancelTransition();
            if (active) {
                activeCount = Math.max(0, activeCount - 1);
                disallowParent(false);
            }
            active = false;
            dragging = false;
            suppressUntilUp = false;
        }

        /**
         * Undoes a running drag: it resets the handler translation with false as the argument,
         * zeroes the scroll view's target, and sends the handler a synthetic ACTION_CANCEL at (0,
         * 0) so its gesture tracking ends. suppressUntilUp is then set only if a drag was running,
         * so dispatchTouchEvent swallows the rest of that gesture; otherwise the state just stops.
         */
        void abort() {
            boolean consumeGesture = active && dragging;
            if (active && dragging && owner.get() != null) {
                try {
                    resetTranslation.invoke(owner.get(), false);
                    setTarget.invoke(view.get(), 0f);
                    long now = SystemClock.uptimeMillis();
                    MotionEvent cancel = MotionEvent.obtain(now, now,
                            MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                    try {
                        touch.invoke(owner.get(), cancel);
                    } finally {
                        // The obtained event is recycled even if the handler throws.
                        cancel.recycle();
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    log.accept("Cannot cancel media swipe", exception);
                }
            }
            stop();
            suppressUntilUp = consumeGesture;
        }

        /**
         * Does nothing once the view is gone or detached from a parent.
         */
        void disallowParent(boolean disallow) {
            ViewGroup root = view.get();
            ViewParent parent = root == null ? null : root.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
