/*
 * Moves a float value toward a target in steps driven by a host view's animation frames. `update`
 * stores the target and then either snaps, settles, or takes one step. The posted `tick` keeps
 * stepping on later frames until the value lands within `epsilon` of the target. `update`, `step`
 * and `tick` share `current`, `target`, `lastMaxRate` and the `scheduled` flag, and that flag
 * keeps at most one callback pending. After each frame-driven step, `onStep` runs so the caller
 * can redraw with the new value.
 */
package dev.ralrolio.flymemod;

import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

// Ease-out smoother that steps on the host view's animation frames and never
// moves faster than the given maximum rate per second.
final class RateLimitedSmoother {
    static final float DEFAULT_EASE_TIME_SEC = 0.06F;
    private static final float INITIAL_STEP_DT_SEC = 0.008F;
    private static final long IDLE_RESET_MS = 64L;
    private static final float MIN_RATE_RATIO = 0.25F;
    private static final float MAX_DT_SEC = 0.05F;

    private final float epsilon;
    private final float easeTimeSec;
    private float current;
    private float target;
    private float lastMaxRate;
    private boolean initialized;
    private boolean scheduled;
    private long lastUpdateMs;
    private Runnable onStep;
    private WeakReference<View> hostRef = new WeakReference<>(null);

    /**
     * Clears `scheduled` first so that `step` can post the next frame. If the host is gone or
     * detached, the value jumps to the target and nothing is reposted, so the value never sits
     * stale between frames that will not come.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            View host = hostRef.get();
            if (host == null || !host.isAttachedToWindow()) {
                current = target;
                return;
            }
            step(host, lastMaxRate);
            if (onStep != null) onStep.run();
        }
    };

    RateLimitedSmoother(float epsilon) {
        this(epsilon, DEFAULT_EASE_TIME_SEC);
    }

    RateLimitedSmoother(float epsilon, float easeTimeSec) {
        this.epsilon = epsilon;
        // The ease time is floored at 0.02 s, which keeps the exponent in `step` from blowing up
        // for tiny or zero inputs.
        this.easeTimeSec = Math.max(0.02F, easeTimeSec);
    }

    float update(View host, float desired, float maxRateValuePerSec, Runnable onStep) {
        // Non-finite values would poison the stored value permanently.
        if (!Float.isFinite(desired) || maxRateValuePerSec <= 0F) {
            // A non-positive rate could never move the value, so it snaps instead; a non-finite
            // desired value becomes 0.
            snap(host, Float.isFinite(desired) ? desired : 0F);
            return current;
        }
        this.onStep = onStep;
        target = desired;
        lastMaxRate = maxRateValuePerSec;
        // The first update adopts the desired value directly, with no animation from the initial
        // 0.
        if (!initialized) {
            initialized = true;
            current = desired;
            lastUpdateMs = SystemClock.uptimeMillis();
            return current;
        }
        if (Math.abs(target - current) <= epsilon) {
            // Already resting at the target - stay off the animator entirely.
            current = target;
            cancel(host);
            lastUpdateMs = SystemClock.uptimeMillis();
            return current;
        }
        step(host, maxRateValuePerSec);
        return current;
    }

    private void step(View host, float maxRateValuePerSec) {
        long now = SystemClock.uptimeMillis();
        float dt;
        // After an idle gap, for example 200 ms, a nominal 8 ms frame is used rather than the
        // capped 50 ms, so resuming does not jump. When the clock has not advanced, dt is 0 and
        // the frame is only rescheduled.
        if (!scheduled && (lastUpdateMs == 0L || now - lastUpdateMs > IDLE_RESET_MS)) {
            // Starting from idle: use one nominal frame instead of the elapsed gap.
            dt = INITIAL_STEP_DT_SEC;
            lastUpdateMs = now;
        } else if (now <= lastUpdateMs) {
            dt = 0F;
        } else {
            dt = Math.min(MAX_DT_SEC, (now - lastUpdateMs) / 1000F);
            lastUpdateMs = now;
        }
        float error = target - current;
        float distance = Math.abs(error);
        if (distance <= epsilon) {
            current = target;
            cancel(host);
            return;
        }
        if (dt > 0F) {
            // Worked example: dt 0.016 and ease time 0.06 give moving ≈ 0.234. With distance 100
            // and rate 1000, the eased step is 23.4, the minimum is 4 and the maximum is 16, so
            // the step taken is 16.
            float moving = 1F - (float) Math.exp(-dt / easeTimeSec);
            float easedStep = distance * moving;
            // The minimum step keeps small gaps from creeping; the cap bounds
            // the speed to the maximum rate.
            float minimumStep = MIN_RATE_RATIO * maxRateValuePerSec * dt;
            float maximumStep = maxRateValuePerSec * dt;
            float step = Math.min(distance, Math.min(maximumStep, Math.max(easedStep, minimumStep)));
            if (distance - step <= epsilon) {
                current = target;
                cancel(host);
                return;
            }
            current += Math.copySign(step, error);
        }
        schedule(host);
    }

    /**
     * If the host has changed, the pending tick is moved from the previous view to the new one.
     * Only the latest host is held, and weakly.
     */
    private void schedule(View host) {
        if (host == null || !host.isAttachedToWindow()) return;
        View prev = hostRef.get();
        if (prev != null && prev != host && scheduled) {
            prev.removeCallbacks(tick);
            scheduled = false;
        }
        hostRef = new WeakReference<>(host);
        if (!scheduled) {
            scheduled = true;
            host.postOnAnimation(tick);
        }
    }

    void snap(View host, float value) {
        cancel(host);
        current = value;
        target = value;
        initialized = true;
        lastUpdateMs = SystemClock.uptimeMillis();
    }

    /**
     * Removes the tick from both the remembered host and the given one, since a caller may pass a
     * different view than the one that was posted to.
     */
    void cancel(View host) {
        if (!scheduled) return;
        View prev = hostRef.get();
        if (prev != null) prev.removeCallbacks(tick);
        if (host != null && host != prev) host.removeCallbacks(tick);
        scheduled = false;
    }

    /**
     * Afterwards the next update adopts its value directly, as on first use.
     */
    void reset() {
        cancel(null);
        initialized = false;
        current = 0F;
        target = 0F;
        lastUpdateMs = 0L;
        onStep = null;
    }

    boolean isSettling() {
        return initialized && (scheduled || Math.abs(target - current) > epsilon);
    }

    float current() {
        return current;
    }

    float target() {
        return target;
    }

    /**
     * Takes effect from the next frame-driven step; non-finite or non-positive rates are ignored.
     */
    void setMaxRate(float maxRateValuePerSec) {
        if (Float.isFinite(maxRateValuePerSec) && maxRateValuePerSec > 0F) {
            lastMaxRate = maxRateValuePerSec;
        }
    }
}
