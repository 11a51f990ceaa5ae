/*
 * Draws a faint gray shadow along the bottom edge inside an icon silhouette. For each column it
 * finds the lowest pixel with nonzero alpha and fades the alpha upward along a Gaussian over reach
 * pixels, with a peak near 18 scaled by coverage.
 */
package dev.ralrolio.flymemod;

final class IconInnerShadow {
    private IconInnerShadow() {}

    static int[] pixels(int[] silhouette, int width, int height, float reach) {
        int[] result = new int[silhouette.length];
        if (reach <= 0f) return result;
        for (int x = 0; x < width; x++) {
            int base = -1;
            for (int y = height - 1; y >= 0; y--) {
                if ((silhouette[y * width + x] >>> 24) != 0) {
                    base = y;
                    break;
                }
            }
            if (base < 0) continue;
            // Only rows within reach of the base are visited; e.g. base 40 and reach 3 start at
            // row 38, and a fully covered base pixel gets alpha 17.
            int first = Math.max(0, (int) Math.ceil(base + 0.5f - reach));
            for (int y = first; y <= base; y++) {
                int coverage = silhouette[y * width + x] >>> 24;
                if (coverage == 0) continue;
                float distance = (base - y + 0.5f) / reach;
                int alpha = Math.round((coverage / 255f) * 18f * (float) Math.exp(-2f * distance * distance));
                result[y * width + x] = (alpha << 24) | 0x666666;
            }
        }
        return result;
    }
}
