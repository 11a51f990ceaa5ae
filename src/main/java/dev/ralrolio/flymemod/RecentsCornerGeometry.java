/*
 * Corner radius arithmetic for recents cards. Device radii are converted from pixels to even dp
 * values, scaled to the card's width relative to the task, blended by a ratio, and compensated for
 * view scaling. Every dp radius is clamped to the range 10–90.
 */
package dev.ralrolio.flymemod;

// Pure corner radius geometry, kept free of hooks.
final class RecentsCornerGeometry {
    static final int MIN_DP = 10;
    static final int MAX_DP = 90;

    static int clamp(int value) {
        return Math.max(MIN_DP, Math.min(MAX_DP, value));
    }

    // Radius in dp rounded up to an even value and clamped; 0 for invalid input.
    static int hardwareDefault(float rawRadiusPx, float density) {
        if (rawRadiusPx <= 0F || density <= 0F || !Float.isFinite(rawRadiusPx)
                || !Float.isFinite(density)) return 0;
        double dp = (double) rawRadiusPx / density;
        // Example: 105 px at density 2.75 is 38.18 dp, which rounds up to the next even value, 40.
        return clamp((int) (Math.ceil(dp / 2.0) * 2.0));
    }

    // Card radius in pixels, scaled by card width over task width; NaN for invalid input.
    static float cardPixels(int radiusDp, float density, float cardWidth, float embeddedWidth) {
        if (density <= 0F || cardWidth <= 0F || embeddedWidth <= 0F
                || !Float.isFinite(density) || !Float.isFinite(cardWidth)
                || !Float.isFinite(embeddedWidth)) return Float.NaN;
        // Example: 40 dp at density 3 on a 540-wide card of a 1080-wide task gives 60 px.
        return clamp(radiusDp) * density * (cardWidth / embeddedWidth);
    }

    // Linear mix between the two radii.
    static float interpolated(float hardwareRadius, float cardRadius, float remainingRatio) {
        // A ratio of 1 yields the card radius and 0 yields the hardware radius.
        return (cardRadius - hardwareRadius) * remainingRatio + hardwareRadius;
    }

    // Interpolated radius undone by both scales, capped at the larger of the
    // hardware radius and the interpolated radius.
    static float drawn(float hardwareRadius, float cardRadius, float remainingRatio,
                       float parentScale, float taskScale) {
        float interpolated = interpolated(hardwareRadius, cardRadius, remainingRatio);
        // Example: 60 divided by two 0.5 scales gives 240, which is then capped at the larger of
        // 60 and the hardware radius.
        float effective = interpolated / parentScale / taskScale;
        return Math.min(effective, Math.max(hardwareRadius, interpolated));
    }
}
