/*
 * Names icon tinting modes that ThemeIconFilter.forMode maps to filters; mode returns NONE for
 * every input.
 */
package dev.ralrolio.flymemod;

final class ThemeIconPolicy {
    static final int NONE = 0;
    static final int COLOR_PARTS = 1;
    static final int WHITE_CUTOUT = 2;
    static final int PRESERVE_RED = 3;
    static final int INACTIVE_TAB = 4;

    static int mode(String layoutPackage, String idName) {
        return NONE;
    }
}
