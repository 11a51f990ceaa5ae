/*
 * Provides pure math for the horizontal swipe: rubber-band resistance outside 0 to width, a
 * clamped progress fraction, direction and start tests, choice of end side, and an underdamped
 * spring toward that side.
 */
package dev.ralrolio.flymemod;

final class SeparateShadeSwipeMotion {
    private SeparateShadeSwipeMotion() {
    }

    /**
     * Overshoot approaches a limit of 16% of the width, at least 1. With width 1000 the limit is
     * 160, and position -160 gives -160 × (1 − e⁻¹), about -101.
     */
    static float resist(float position, float width) {
        float limit = Math.max(1f, width * 0.16f);
        if (position < 0f) {
            return -limit * (1f - (float) Math.exp(position / limit));
        }
        if (position > width) {
            return width + limit * (1f - (float) Math.exp((width - position) / limit));
        }
        return position;
    }

    static float fraction(float position, float width) {
        return Math.max(0f, Math.min(1f, position / Math.max(1f, width)));
    }

    static boolean horizontal(float dx, float dy, float slop) {
        return Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.3f;
    }

    static boolean canStart(boolean inCenter, int page, boolean pagerIdle, float dx) {
        // From the center, only the first page of an idle pager with a rightward drag starts the
        // swipe; from the shade, only a leftward drag does.
        return inCenter ? page == 0 && pagerIdle && dx > 0f : dx < 0f;
    }

    static boolean centerTarget(float position, float width, float velocity, float minimumFling) {
        // A fling at least minimumFling picks its direction; otherwise the halfway mark decides,
        // so width 1000 and position 500 end on the center.
        return Math.abs(velocity) >= minimumFling ? velocity > 0f : position >= width * 0.5f;
    }

    /**
     * At 0 seconds this returns start with a rate of change equal to velocity, then settles on
     * target with omega 22 and damping ratio 0.78.
     */
    static float spring(float seconds, float start, float target, float velocity) {
        double omega = 22d;
        double damping = 0.78d;
        double decay = omega * damping;
        double frequency = omega * Math.sqrt(1d - damping * damping);
        double offset = start - target;
        return target + (float) (Math.exp(-decay * seconds) * (
                Math.cos(frequency * seconds) * offset
                        + Math.sin(frequency * seconds) * ((velocity + decay * offset) / frequency)));
    }
}
