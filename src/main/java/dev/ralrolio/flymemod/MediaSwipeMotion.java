/*
 * Sorts a drag distance into a damped region inside a density-scaled threshold or a follow region
 * beyond it on either side, and gives the offset to show for each.
 */
package dev.ralrolio.flymemod;

final class MediaSwipeMotion {
    static final long TRANSITION_MS = 90L;
    static final float DAMPING = 0.22f;

    static final float THRESHOLD_DP = 56f;
    private final float threshold;
    private int region;

    MediaSwipeMotion(float density) {
        threshold = THRESHOLD_DP * density;
    }

    boolean update(float distance) {
        // -1 / 1 past the threshold on either side, 0 inside it.
        int next = Math.abs(distance) < threshold ? 0 : distance < 0f ? -1 : 1;
        if (next == region) return false;
        region = next;
        return true;
    }

    boolean followsFinger() {
        return region != 0;
    }

    float target(float distance) {
        return followsFinger() ? distance : distance * DAMPING;
    }
}
