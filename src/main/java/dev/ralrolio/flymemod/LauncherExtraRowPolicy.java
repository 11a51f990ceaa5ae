/*
 * Holds shared constants, the cell-height scaling that keeps the original total height across one
 * extra row, and the 2548:1092 aspect check within 0.02.
 */
package dev.ralrolio.flymemod;

final class LauncherExtraRowPolicy {
    static final String DIRECTORY = "flymemod-extra-row-v1";
    static final int WIDGET_HOST = 4_607_233;

    static int rowHeight(int nativeHeight, int physicalRows) {
        return Math.max(1, Math.round(nativeHeight * (physicalRows - 1f) / physicalRows));
    }

    static boolean isSupportedSize(int width, int height) {
        int shorter = Math.min(width, height);
        int longer = Math.max(width, height);
        return shorter > 0
                && Math.abs((double) longer / shorter - 2_548.0 / 1_092.0) <= 0.02;
    }
}
