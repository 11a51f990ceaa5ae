/*
 * Stretches overview animations by 10%. Entry uses the given animator set's total duration, or 380
 * ms when the set is null or reports a negative length (380 becomes 418 ms). Settle is fixed at
 * 220 ms.
 */
package dev.ralrolio.flymemod;

import android.animation.AnimatorSet;

final class StackedRecentsTiming {
    private static final long OVERVIEW_ENTRY_MS = 380;
    private static final double DURATION_FACTOR = 1.10;

    private StackedRecentsTiming() {}

    static long entryDuration(AnimatorSet nativeAnimation) {
        long base = nativeAnimation == null ? OVERVIEW_ENTRY_MS : nativeAnimation.getTotalDuration();
        if (base < 0) base = OVERVIEW_ENTRY_MS;
        return Math.round(base * DURATION_FACTOR);
    }

    static long settleDuration() { return Math.round(200 * DURATION_FACTOR); }
}
