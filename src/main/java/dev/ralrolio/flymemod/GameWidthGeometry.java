/*
 * Picks the display width for a landscape screen under a numbered mode. options lists the modes
 * allowed for the screen's aspect ratio, validMode falls back to mode 0 when a mode isn't allowed,
 * and width turns the mode into a target ratio or a cutout trim. NAMES holds the label for each
 * mode number.
 */
package dev.ralrolio.flymemod;

final class GameWidthGeometry {
    static final String[] NAMES = { "避开挖孔居中", "16:9 居中", "18:9 居中", "19.5:9 居中", "19.5:9 拉伸" };

    static int[] options(int width, int height) {
        if (matches(width, height, 21f / 9f))
            return new int[] { 0, 1, 2, 3 };
        if (matches(width, height, 20f / 9f))
            return new int[] { 0, 1, 4 };
        return new int[] { 0, 1 };
    }

    /**
     * Compares the long edge over the short edge within 0.04, in either orientation. For example,
     * 2400x1080 gives 2.222, which matches 20/9.
     */
    static boolean matches(int width, int height, float ratio) {
        int shortEdge = Math.min(width, height);
        return shortEdge > 0 && Math.abs((float) Math.max(width, height) / shortEdge - ratio) < 0.04f;
    }

    static int validMode(int mode, int width, int height) {
        for (int option : options(width, height))
            if (option == mode)
                return mode;
        return 0;
    }

    /**
     * Portrait screens and non-positive heights return the width unchanged. For 2400x1080 in mode
     * 1, the result is round(1080*16/9) = 1920, capped at the real width.
     */
    static int width(int mode, int width, int height, int cutoutInset) {
        if (width <= height || height <= 0)
            return width;
        int validated = validMode(mode, width, height);
        float ratio = switch (validated) {
        case 1 -> 16f / 9f;
        case 2 -> 2f;
        case 3, 4 -> 19.5f / 9f;
        default -> 0f;
        };
        // Mode 0: trim the cutout inset from both sides, keeping at least one pixel.
        if (ratio == 0f)
            return Math.max(1, width - Math.min(Math.max(0, cutoutInset), (width - 1) / 2) * 2);
        return Math.min(width, Math.round(height * ratio));
    }
}
