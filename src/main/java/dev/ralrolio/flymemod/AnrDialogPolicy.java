/*
 * Moves a button color to the accent's RGB only when the palette puts the original color in family
 * 1.
 */
package dev.ralrolio.flymemod;

final class AnrDialogPolicy {
    static int buttonColor(int original, int accent) {
        if (ThemeColorPalette.family(original) != 1) return original;
        // Keeps the original alpha and takes the RGB from the accent.
        return ~0x00ffffff & original | 0x00ffffff & accent;
    }
}
