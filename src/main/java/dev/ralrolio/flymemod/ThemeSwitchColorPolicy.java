/*
 * For example, checked 0x80123456 becomes 0x80FFFFFF, and unchecked colors pass through unchanged.
 */
package dev.ralrolio.flymemod;

final class ThemeSwitchColorPolicy {
    // Enabled thumbs keep the native alpha with a white color
    static int thumb(int nativeColor, boolean checked) {
        return checked ? (nativeColor & 0xFF000000) | 0x00FFFFFF : nativeColor;
    }
}
