/*
 * Computes how far a contour light runs before fading, from a shape's size and clamped corner
 * radius.
 */
package dev.ralrolio.flymemod;

final class ContourLightGeometry {
    private ContourLightGeometry() {
    }

    static float fadeDistance(
            float width,
            float height,
            float cornerRadius,
            boolean circle
    ) {
        float radius = Math.max(0f, Math.min(cornerRadius,
                Math.min(width, height) / 2f));
        // A near-square whose radius reaches half its side counts as a circle; for example 100x100
        // with radius 50 gives (100+100)*0.625 = 125.
        boolean circular = circle
                || (Math.abs(width - height) < 1f
                && radius >= Math.min(width, height) / 2f - 1f);
        if (circular) {
            return (width + height) * 0.625f;
        }

        // Non-circular shapes fade over half the width plus the corner radius, scaled up.
        float perimeterToDisappearance = width / 2f + radius;
        float anglePortion = 0.4f;
        return perimeterToDisappearance / anglePortion;
    }
}
