/*
 * Accumulates ARGB pixels as running sums of channels and squared channels. From these it reports
 * the mean opaque color only when the pixels are nearly uniform, without storing them.
 */
package dev.ralrolio.flymemod;

final class NavigationColorSampler {
    private long count;
    private long red;
    private long green;
    private long blue;
    private long squares;
    private boolean transparent;

    void add(int color) {
        // One pixel with alpha below 0xff makes color() return null.
        if ((color >>> 24) != 0xff) transparent = true;
        int r = (color >>> 16) & 0xff;
        int g = (color >>> 8) & 0xff;
        int b = color & 0xff;
        count++;
        red += r;
        green += g;
        blue += b;
        squares += (long) r * r + (long) g * g + (long) b * b;
    }

    Integer color(int maxMeanSquaredChannelDistance) {
        if (transparent || count == 0) return null;
        // Equals count² times the summed variance of the three channels; comparing it to
        // 3·count²·limit bounds the mean per-channel variance, and identical pixels give 0.
        long varianceNumerator = count * squares - red * red - green * green - blue * blue;
        if (varianceNumerator > 3L * count * count * maxMeanSquaredChannelDistance) return null;
        return 0xff000000 | ((int) (red / count) << 16)
                | ((int) (green / count) << 8) | (int) (blue / count);
    }
}
