/*
 * Maps a fixed set of blue source colors, or a list the caller supplies, onto shades of one
 * selected RGB color while keeping each color's alpha. The constructor derives tints and shades of
 * the selected color for entries found in SOURCE and a tonal estimate for any other color, then
 * stores the sorted distinct sources with matching replacements and a sorted copy of the outputs.
 * replace maps exact matches only; replaceResource also recolors other chromatic colors in the
 * configured hue family.
 */
package dev.ralrolio.flymemod;

import java.util.Arrays;

final class ThemeColorPalette {
    /**
     * Index i here pairs with originalPalette[i] built in the constructor.
     */
    private static final int[] SOURCE = {
            0x206CFF, 0x1564ED, 0x1368FB, 0x198DED,
            0xE1ECFE, 0xD0E1FE, 0xA3C4FE, 0x639BFD,
            0x3B82FC, 0x095EF1, 0x0D57D9, 0x1051C1,
            0x124AAB, 0x172747
    };
    /**
     * Any of these colors maps straight to the selected color in tonalColor.
     */
    private static final int[] PRIMARY_ACCENTS = {
            0x35C44F, 0x29B15B, 0xE42D22, 0xBA1A1A,
            0xFFBE0A, 0xDCA50C
    };
    private final boolean enabled;
    private final int selectedRgb;
    private final int[] source;
    private final int[] replacement;
    private final int[] output;
    /**
     * -1 allows every hue family, 0 turns resource replacement off, and a positive value limits it
     * to colors whose family() matches.
     */
    private final int themeFamily;

    ThemeColorPalette(boolean enabled, int color) {
        this(enabled, color, SOURCE);
    }

    ThemeColorPalette(boolean enabled, int color, int[] colors) {
        this(enabled, color, colors, -1);
    }

    ThemeColorPalette(boolean enabled, int color, int[] colors, int themeFamily) {
        this.themeFamily = themeFamily;
        this.enabled = enabled;
        int[] originalPalette = new int[SOURCE.length];
        // Alpha is dropped; every table works on 24-bit RGB.
        selectedRgb = color & 0x00FFFFFF;
        // For selected 0x206CFF, an 87% blend toward white gives 0xE2ECFF.
        int white87 = blend(selectedRgb, 0xFFFFFF, 0.87f);
        int white80 = blend(selectedRgb, 0xFFFFFF, 0.80f);
        int white61 = blend(selectedRgb, 0xFFFFFF, 0.61f);
        int white34 = blend(selectedRgb, 0xFFFFFF, 0.34f);
        int white17 = blend(selectedRgb, 0xFFFFFF, 0.17f);
        int black04 = blend(selectedRgb, 0x000000, 0.04f);
        int black13 = blend(selectedRgb, 0x000000, 0.13f);
        int black23 = blend(selectedRgb, 0x000000, 0.23f);
        int black32 = blend(selectedRgb, 0x000000, 0.32f);
        int dark78 = blend(selectedRgb, 0x181818, 0.78f);
        originalPalette[0] = selectedRgb;
        originalPalette[1] = selectedRgb;
        originalPalette[2] = selectedRgb;
        originalPalette[3] = selectedRgb;
        originalPalette[4] = white87;
        originalPalette[5] = white80;
        originalPalette[6] = white61;
        originalPalette[7] = white34;
        originalPalette[8] = white17;
        originalPalette[9] = black04;
        originalPalette[10] = black13;
        originalPalette[11] = black23;
        originalPalette[12] = black32;
        originalPalette[13] = dark78;
        // Distinct and sorted so binarySearch works; duplicates collapse to one entry.
        source = Arrays.stream(colors)
                .map(value -> value & 0x00FFFFFF)
                .distinct()
                .sorted()
                .toArray();
        replacement = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            int known = -1;
            for (int j = 0; j < SOURCE.length; j++) {
                if (source[i] == SOURCE[j]) {
                    known = j;
                }
            }
            // Colors found in SOURCE take the matching derived shade; any other color gets a tonal
            // estimate.
            replacement[i] = known >= 0 ? originalPalette[known]
                    : tonalColor(source[i], selectedRgb);
        }
        // Kept sorted on its own so replace can recognise colors that are already replacements.
        output = replacement.clone();
        Arrays.sort(output);
    }

    /**
     * Accent colors become the target; dark sources (highest channel under 180) blend the target
     * toward 0x181818 by 1 - max/251, so max 100 gives about 0.60; light sources (lowest channel
     * over 50) blend toward white by (min - 19)/236; anything else is the target itself.
     */
    private static int tonalColor(int source, int target) {
        int r = (source >> 16) & 0xFF;
        int g = (source >> 8) & 0xFF;
        int b = source & 0xFF;
        int minimum = Math.min(r, Math.min(g, b));
        int maximum = Math.max(r, Math.max(g, b));
        for (int primary : PRIMARY_ACCENTS) {
            if (source == primary) {
                return target;
            }
        }
        if (maximum < 180) {
            return blend(target, 0x181818, 1f - (maximum / 251f));
        }
        if (minimum > 50) {
            return blend(target, 0xFFFFFF, (minimum - 19) / 236f);
        }
        return target;
    }

    int replace(int color) {
        if (!enabled) {
            return color;
        }
        int rgb = color & 0x00FFFFFF;
        // Colors that are already outputs stay as they are, so applying replace twice does not
        // shift them again.
        if (Arrays.binarySearch(output, rgb) >= 0) {
            return color;
        }
        int index = Arrays.binarySearch(source, rgb);
        if (index < 0) {
            return color;
        }
        // Keeps the input's alpha byte and swaps only the RGB part.
        return (color & 0xFF000000) | replacement[index];
    }

    int replaceResource(int color, boolean primary) {
        if (!enabled) {
            return color;
        }
        int rgb = color & 0x00FFFFFF;
        // Greys, a themeFamily of 0, or a color outside a positive themeFamily are returned
        // unchanged; primary resources then take the selected color outright.
        if (!isChromatic(rgb) || themeFamily == 0
                || (themeFamily > 0 && family(rgb) != themeFamily)) {
            return color;
        }
        if (primary) {
            return (color & 0xFF000000) | selectedRgb;
        }
        int replaced = replace(color);
        // A chromatic color that is neither a known source nor an output also becomes the selected
        // color, keeping its alpha.
        if (replaced == color && Arrays.binarySearch(output, rgb) < 0) {
            return (color & 0xFF000000) | selectedRgb;
        }
        return replaced;
    }

    /**
     * Buckets the HSV hue: 0 for near black or low saturation (under 0.04 when max is at least
     * 0.75, else under 0.45); 1 for 195 to 250, 2 for 85 to 165, 3 for 15 or less or 345 and up, 4
     * for 36 to 75, 5 between 15 and 36; the remaining gaps give 0. For example 0x206CFF has a hue
     * near 220, so family 1.
     */
    static int family(int color) {
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        if (max <= 0.05f || delta / max
                < (max >= 0.75f ? 0.04f : 0.45f)) {
            return 0;
        }
        float hue;
        if (max == r) {
            hue = 60f * (((g - b) / delta) % 6f);
        } else if (max == g) {
            hue = 60f * (((b - r) / delta) + 2f);
        } else {
            hue = 60f * (((r - g) / delta) + 4f);
        }
        if (hue < 0f) {
            hue += 360f;
        }
        if (hue >= 195f && hue <= 250f) {
            return 1;
        }
        if (hue >= 85f && hue <= 165f) {
            return 2;
        }
        if (hue <= 15f || hue >= 345f) {
            return 3;
        }
        if (hue >= 36f && hue <= 75f) {
            return 4;
        }
        if (hue > 15f && hue < 36f) {
            return 5;
        }
        return 0;
    }

    private static boolean isChromatic(int rgb) {
        // No mask is needed on the red channel because callers pass a 24-bit value.
        int r = rgb >> 16;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // Needs a channel spread of at least 10, so pure greys and near greys are not chromatic.
        return max > 0 && max - min >= 10;
    }

    /**
     * Mixes each RGB channel linearly, with amount 0 keeping color and 1 giving background; the
     * alpha byte of the result is always zero.
     */
    private static int blend(int color, int background, float amount) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int component = Math.round(((color >> shift) & 0xFF)
                    * (1f - amount) + ((background >> shift) & 0xFF) * amount);
            result |= component << shift;
        }
        return result;
    }
}
