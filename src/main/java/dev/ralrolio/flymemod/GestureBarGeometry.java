/*
 * Chooses a size for the gesture bar's ripple that is large enough to cover the longest visible
 * bar once it is scaled by the pressed factor.
 */
package dev.ralrolio.flymemod;

final class GestureBarGeometry {
    static final float PRESSED_SCALE = 1.35f;

    static int rippleSize(int nativeSize, float barLength, float overshootLength,
            float neutralThickness) {
        // Overshoot only adds length past the neutral thickness. Example: native 100, bar 160,
        // overshoot 8, neutral 10 gives 160 > 135, so the result is ceil(160 / 1.35) = 119.
        float visibleLength = barLength + Math.max(0, overshootLength - neutralThickness);
        if (visibleLength <= nativeSize * PRESSED_SCALE) {
            return nativeSize;
        }
        return Math.max(nativeSize, (int) Math.ceil(visibleLength / PRESSED_SCALE));
    }
}
