/*
 * Decides from a back gesture's first displacement whether it is a back swipe: a move that is
 * more horizontal than vertical and, from a screen edge, points into the screen.
 */
package dev.ralrolio.flymemod;

final class BackGestureDirectionPolicy {
    private BackGestureDirectionPolicy() {
    }

    /** From the left edge inward is +x, from the right edge -x. */
    static boolean isInwardFirstMove(float dx, float dy, boolean leftEdge) {
        return isHorizontalFirstMove(dx, dy) && (leftEdge ? dx > 0f : dx < 0f);
    }

    /** Trackpad swipes may go either way, so only the axis counts. */
    static boolean isHorizontalFirstMove(float dx, float dy) {
        return Math.abs(dx) > Math.abs(dy);
    }
}
