/*
 * Tracks whether the shade or control center is moving and runs registered listeners once motion
 * has settled after work was deferred. Expansion-fraction and touch hooks set transit flags and
 * push forward a shared uptime deadline. markDeferred and markMotion post one settle task on the
 * main looper, and that task reposts itself until touch, both transitions and the deadline have
 * all ended. Separately, a frame baseline lets callers check whether their per-frame nanosecond
 * budget is spent. Only install feeds the fraction and touch signals; without it, just pulseMotion
 * and markDeferred reach the gate.
 */
package dev.ralrolio.flymemod;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/** Shared shade-motion gate and frame budget. */
final class ShadeMotionBudget {
    /**
     * The settle task is always posted here, so settled listeners run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Hold after a fraction reaches an endpoint, and the delay before a settle check.
    private static final long SETTLE_DELAY_MS = 220L;
    /**
     * Longer hold used for mid-range fractions and for every touch event, so a settle check waits
     * at least 380 ms past the last one.
     */
    private static final long FLING_HOLD_MS = 380L;
    /**
     * Copy-on-write lets the settle task iterate while listeners are added from other threads.
     */
    private static final CopyOnWriteArrayList<Runnable> SETTLED_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Set by markDeferred and cleared only by the settle task just before listeners run, so each
     * batch of deferred work fires the listeners once.
     */
    private static volatile boolean deferredWorkPending;

    // Per-frame time budget for decoration work.
    static final long DECORATION_BUDGET_NANOS = 2_500_000L;
    // Smaller per-frame budget for backdrop work.
    static final long BACKDROP_BUDGET_NANOS = 1_500_000L;
    /**
     * Frame fields are read and written without synchronization, unlike the volatile motion fields
     * below.
     */
    private static long frameStartNanos;
    private static long frameSeq;

    private static volatile boolean touching;
    private static volatile boolean centerInTransit;
    private static volatile boolean panelInTransit;
    /**
     * Uptime deadline for the motion hold; markMotion only ever moves it later.
     */
    private static volatile long motionUntilMs;

    /**
     * True from posting until the task starts, so markMotion does not repost while a check is
     * queued.
     */
    private static volatile boolean settleScheduled;
    /**
     * Starts at -1 so the first fraction, even 0 or 1, differs by more than 0.0005 and counts as a
     * change.
     */
    private static float lastCenterFraction = -1f;
    private static float lastPanelFraction = -1f;

    // Fractions equal to zero or one are stable endpoints. The 0.002 margins
    // absorb floating-point snapping near both endpoints.
    private static void onFraction(float fraction, boolean panel) {
        // Example: 0.5 is intermediate and holds 380 ms; stepping from 0.99 to 1.0 is a change at
        // an endpoint and holds 220 ms; a repeated 1.0 marks nothing.
        boolean intermediate = fraction > 0.002f && fraction < 0.998f;
        boolean changed;
        if (panel) {
            // Changes of 0.0005 or less count as no change.
            changed = Math.abs(fraction - lastPanelFraction) > 0.0005f;
            lastPanelFraction = fraction;
            panelInTransit = intermediate;
        } else {
            changed = Math.abs(fraction - lastCenterFraction) > 0.0005f;
            lastCenterFraction = fraction;
            centerInTransit = intermediate;
        }
        if (intermediate || changed) {
            markMotion(intermediate ? FLING_HOLD_MS : SETTLE_DELAY_MS);
        }
    }

    /** Pulse for animations that do not generate an expansion-fraction stream. */
    static void pulseMotion(long holdMs) {
        markMotion(holdMs);
    }

    private static void markMotion(long holdMs) {
        long until = SystemClock.uptimeMillis() + holdMs;
        // Only extend the hold, never shorten it.
        if (until > motionUntilMs) motionUntilMs = until;
        // Make sure pending deferred work gets a settle check.
        if (deferredWorkPending && !settleScheduled) scheduleSettle(SETTLE_DELAY_MS);
    }

    /**
     * Reschedule example: with the deadline 300 ms away the next check comes in 340 ms; with the
     * deadline passed but a touch still down, the 60 ms floor keeps polling.
     */
    private static final Runnable SETTLE_TASK = () -> {
        // Cleared first so that a reschedule below, or a markDeferred from a listener, can post
        // again.
        settleScheduled = false;
        long now = SystemClock.uptimeMillis();
        // Run deferred work only once touch and transitions have ended and the hold expired.
        if (!(touching || centerInTransit || panelInTransit) && now >= motionUntilMs) {
            // With nothing deferred the task stops without reposting; the next markDeferred starts
            // it again.
            if (!deferredWorkPending) return;
            deferredWorkPending = false;
            for (Runnable listener : SETTLED_LISTENERS) {
                // One failing listener must not stop the others.
                try { listener.run(); } catch (RuntimeException ignored) {}
            }
            return;
        }
        // Still moving: check again shortly after the current hold ends.
        scheduleSettle(Math.max(60L, motionUntilMs - now + 40L));
    };

    private static void scheduleSettle(long delayMs) {
        settleScheduled = true;
        // Removing any queued instance keeps at most one pending, and the latest delay wins even
        // when it is shorter.
        MAIN.removeCallbacks(SETTLE_TASK);
        MAIN.postDelayed(SETTLE_TASK, delayMs);
    }

    /** Registers a listener run when motion settles after deferred work was marked. */
    static void addSettledListener(Runnable listener) {
        // Null and duplicate listeners are ignored, so each listener runs once per settle.
        if (listener != null && !SETTLED_LISTENERS.contains(listener)) SETTLED_LISTENERS.add(listener);
    }

    /** Records that work was deferred until the shade settles. */
    static void markDeferred() {
        deferredWorkPending = true;
        // Schedule a check now rather than waiting for the next motion.
        if (!settleScheduled) scheduleSettle(SETTLE_DELAY_MS);
    }

    /**
     * Unlike the settle task, this reports the live state and schedules nothing.
     */
    static boolean isAnimating() {
        return touching
                || centerInTransit
                || panelInTransit
                || SystemClock.uptimeMillis() < motionUntilMs;
    }

    /** Starts a new frame baseline when the previous one is older than 4 ms. */
    static long beginFrameIfNeeded() {
        long now = System.nanoTime();
        // Calls within 4 ms of the baseline share one sequence number: calls at 0, 3 and 5 ms give
        // N, N and N+1.
        if (now - frameStartNanos > 4_000_000L) {
            frameStartNanos = now;
            frameSeq++;
        }
        return frameSeq;
    }

    static long currentFrameSeq() {
        return frameSeq;
    }

    /**
     * Elapsed time counts from the frame baseline, so with DECORATION_BUDGET_NANOS a call 3 ms
     * after beginFrameIfNeeded returns false.
     */
    static boolean hasBudget(long budgetNanos) {
        return System.nanoTime() - frameStartNanos < budgetNanos;
    }

    private ShadeMotionBudget() {}

    /** Installs the hooks that track shade motion and touch contact. */
    static void install(SignalHooks.Installer hooks) {
        // Control-center expansion.
        hooks.hook(
                "com.flyme.systemui.controlcenter.phone.CenterController",
                "setExpandedFraction",
                chain -> {
                    // The hooked argument arrives boxed and is unboxed to a float here.
                    float fraction = (float) chain.getArg(0);
                    onFraction(fraction, false);
                    return chain.proceed();
                },
                float.class);
        // Notification-panel expansion is driven separately from the control center.
        hooks.hook(
                "com.android.systemui.shade.NotificationPanelViewController",
                "setExpandedFraction",
                chain -> {
                    float fraction = (float) chain.getArg(0);
                    onFraction(fraction, true);
                    return chain.proceed();
                },
                float.class);
        // Touch contact keeps the gate closed; release holds it briefly.
        hooks.hook(
                "com.android.systemui.shade.NotificationShadeWindowView",
                "dispatchTouchEvent",
                chain -> {
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    // Other actions, such as extra pointers going down, leave the touch state
                    // unchanged.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            touching = true;
                            markMotion(FLING_HOLD_MS);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Release still marks motion, so a fling after lifting keeps the gate
                            // closed for another 380 ms.
                            touching = false;
                            markMotion(FLING_HOLD_MS);
                            break;
                    }
                    return chain.proceed();
                },
                MotionEvent.class);
    }
}
