/*
 * Finds the first movement of a back gesture: the first sample of a move event that lies farther
 * than a threshold from the down point.
 */
package dev.ralrolio.flymemod;

import android.view.MotionEvent;

final class BackGestureMotion {
    private BackGestureMotion() {
    }

    /**
     * With history, the batched samples are checked oldest first before the current position, so
     * the direction is taken where the threshold was really crossed. On true, out holds dx and dy
     * of that sample.
     */
    static boolean firstDisplacement(MotionEvent event, float downX, float downY, boolean history,
            float threshold, float[] out) {
        int samples = history ? event.getHistorySize() : 0;
        for (int index = 0; index <= samples; index++) {
            float dx = (index < samples ? event.getHistoricalX(index) : event.getX()) - downX;
            float dy = (index < samples ? event.getHistoricalY(index) : event.getY()) - downY;
            if (dx * dx + dy * dy > threshold * threshold) {
                out[0] = dx;
                out[1] = dy;
                return true;
            }
        }
        return false;
    }
}
