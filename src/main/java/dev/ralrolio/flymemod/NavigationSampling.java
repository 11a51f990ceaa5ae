/*
 * Picks a background color for the navigation area by sampling a strip of pixels above it. The
 * constructor fixes a capture window of up to ten rows, ending two rows above navigationTop.
 * sample first averages two narrow columns near the left and right edges. If those are not uniform
 * enough, it falls back to the bottom three rows across the full width. Both overloads use the
 * same geometry and read coordinates relative to the window's top-left corner. One reads through a
 * PixelReader, the other from a row-major array. matches lets a caller keep an instance while the
 * bounds stay the same.
 */
package dev.ralrolio.flymemod;

final class NavigationSampling {
    private static final int SIDE_WIDTH = 8;
    private static final int SIDE_INSET = 2;
    private static final int LINE_HEIGHT = 3;
    private static final int SAMPLE_HEIGHT = 10;
    private static final int SIDE_VARIANCE_LIMIT = 100;
    private static final int LINE_VARIANCE_LIMIT = 25;

    final int left;
    final int navigationTop;
    final int width;
    final int navigationHeight;
    final int captureTop;
    final int captureHeight;

    NavigationSampling(int left, int navigationTop, int width, int navigationHeight) {
        // navigationTop of at least 2 guarantees a window of at least one row above the skipped
        // row.
        if (navigationTop <= 1 || width <= 0 || navigationHeight <= 0) {
            throw new IllegalArgumentException("Invalid navigation sampling bounds");
        }
        this.left = left;
        this.navigationTop = navigationTop;
        this.width = width;
        this.navigationHeight = navigationHeight;
        // Example: navigationTop 100 gives height 10 and top 89, covering rows 89 to 98 and
        // leaving row 99 out. navigationTop 5 gives rows 0 to 3.
        captureHeight = Math.min(SAMPLE_HEIGHT, navigationTop - 1);
        captureTop = navigationTop - 1 - captureHeight;
    }

    boolean matches(int left, int navigationTop, int width, int navigationHeight) {
        return this.left == left && this.navigationTop == navigationTop
                && this.width == width && this.navigationHeight == navigationHeight;
    }

    Integer sample(PixelReader pixels) {
        // Example: width 20 gives inset 2 and sideWidth 8, so columns 2–9 and 10–17. Width 3 gives
        // sideWidth 0, and only the line fallback runs.
        int inset = Math.min(SIDE_INSET, (width - 1) / 2);
        int sideWidth = Math.min(SIDE_WIDTH, (width - inset * 2) / 2);
        if (sideWidth > 0) {
            var sides = new NavigationColorSampler();
            collect(sides, pixels, inset, inset + sideWidth, 0, captureHeight);
            collect(sides, pixels, width - inset - sideWidth, width - inset, 0, captureHeight);
            // The edge columns accept a mean variance up to 100. The full-width line must stay
            // within 25, because it spans more of the strip.
            var color = sides.color(SIDE_VARIANCE_LIMIT);
            if (color != null) return color;
        }
        var line = new NavigationColorSampler();
        // The last three window rows, or all of them when the window is shorter than three rows.
        collect(line, pixels, 0, width, Math.max(0, captureHeight - LINE_HEIGHT), captureHeight);
        return line.color(LINE_VARIANCE_LIMIT);
    }

    /**
     * stride is the array's row length; pixel (x, y) is at y*stride + x, so the array must hold at
     * least captureHeight rows from the window's top.
     */
    Integer sample(int[] pixels, int stride) {
        int inset = Math.min(SIDE_INSET, (width - 1) / 2);
        int sideWidth = Math.min(SIDE_WIDTH, (width - inset * 2) / 2);
        if (sideWidth > 0) {
            var sides = new NavigationColorSampler();
            collect(sides, pixels, stride, inset, inset + sideWidth, 0, captureHeight);
            collect(sides, pixels, stride, width - inset - sideWidth, width - inset, 0, captureHeight);
            var color = sides.color(SIDE_VARIANCE_LIMIT);
            if (color != null) return color;
        }
        var line = new NavigationColorSampler();
        collect(line, pixels, stride, 0, width, Math.max(0, captureHeight - LINE_HEIGHT), captureHeight);
        return line.color(LINE_VARIANCE_LIMIT);
    }

    private static void collect(
            NavigationColorSampler sample,
            int[] pixels,
            int stride,
            int left,
            int right,
            int top,
            int bottom) {
        for (int y = top; y < bottom; y++) {
            int row = y * stride;
            for (int x = left; x < right; x++) sample.add(pixels[row + x]);
        }
    }

    private static void collect(
            NavigationColorSampler sample,
            PixelReader pixels,
            int left,
            int right,
            int top,
            int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) sample.add(pixels.colorAt(x, y));
        }
    }

    interface PixelReader {
        int colorAt(int x, int y);
    }
}
