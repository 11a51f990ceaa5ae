/*
 * Decides which dark background colors become pure black for a given package and mode. Each
 * replace method runs only when enabled and the system flag are both set. It compares the color's
 * RGB against a shade list and, on a match, keeps only the alpha, so 0xFF232323 becomes 0xFF000000
 * and 0x80232323 becomes 0x80000000. Unmatched colors pass through unchanged. resource filters
 * resource entry names to the background-like ones.
 */
package dev.ralrolio.flymemod;

import java.util.Locale;

final class DarkBackgroundPolicy {
    static final int[] SHADES = {0x0B0B0C, 0x232323};
    static final int[] LEGACY_BRIGHT_SHADES = {0x0B0B0C, 0x232323, 0x17171A, 0x202020};
    static final int[] LEGACY_LOWEST_SHADES = {0x0B0B0C, 0x232323, 0x1C1C1E, 0x2D2D2D};
    static final int[] BATTERY_SURFACE_SHADES = {0x0B0B0C, 0x232323, 0x17171A,
            0x202020, 0x1C1C1E, 0x2D2D2D};
    static final int[] PHONE_MESSAGE_SURFACE_SHADES = {0x0B0B0C, 0x232323, 0x17171A,
            0x202020, 0x1C1C1E, 0x2D2D2D};
    static final int[] STORE_GLOBAL_SHADES = {0x0B0B0C, 0x232323, 0x17171A,
            0x202020, 0x1C1C1E, 0x2D2D2D};

    /**
     * Returns family 1 for the three listed packages and 0 for every other package.
     */
    static int legacyFamily(String packageName) {
        switch (packageName) {
            case "com.meizu.mstore":
            case "com.android.alarmclock":
            case "com.meizu.connectivitysettings":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Level 1 and level 2 select their extended lists; any other level, including 0 and negatives,
     * gets the base SHADES.
     */
    static int[] legacyShades(int level) {
        if (level == 1) return LEGACY_BRIGHT_SHADES;
        if (level == 2) return LEGACY_LOWEST_SHADES;
        return SHADES;
    }

    /**
     * The battery, dialer and messaging packages use fixed lists whatever the level; other
     * packages fall back to the lists chosen by level.
     */
    static int[] applicationShades(String packageName, int level) {
        switch (packageName) {
            case "com.meizu.battery":
                return BATTERY_SURFACE_SHADES;
            case "com.android.dialer":
            case "com.android.mms":
                return PHONE_MESSAGE_SURFACE_SHADES;
            default:
                return legacyShades(level);
        }
    }

    /**
     * mode chooses the list through legacyShades, so mode 2 also matches colors that mode 0 leaves
     * alone.
     */
    static int replaceLegacy(int color, boolean packageEnabled, boolean system, int mode) {
        if (!packageEnabled || !system) return color;
        int rgb = color & 0x00FFFFFF;
        for (int source : legacyShades(mode))
            if (rgb == source) return color & 0xFF000000;
        return color;
    }

    static int replaceStoreGlobal(int color, boolean enabled, boolean system) {
        if (!enabled || !system) return color;
        int rgb = color & 0x00FFFFFF;
        for (int source : STORE_GLOBAL_SHADES)
            if (rgb == source) return color & 0xFF000000;
        return color;
    }

    static int replace(int color, boolean enabled, boolean system) {
        if (!enabled || !system) return color;
        int rgb = color & 0x00FFFFFF;
        for (int source : SHADES)
            if (rgb == source) return color & 0xFF000000;
        return color;
    }

    /**
     * Matching ignores case. The exclusion words are checked first, so a name containing both
     * "text" and "background" is rejected. Only the exact names listed after them are accepted.
     */
    static boolean resource(String entry) {
        String name = entry.toLowerCase(Locale.ROOT);
        if (name.contains("on_surface") || name.contains("onsurface")
                || name.contains("inverse") || name.contains("text")
                || name.contains("stroke") || name.contains("shadow"))
            return false;
        return name.equals("fd_sys_color_surface_default")
                || name.equals("activity_background_color")
                || name.equals("window_background")
                || name.equals("window_background_color")
                || name.equals("background_color")
                || name.equals("white_gradient_start_color")
                || name.equals("white_gradient_center_color")
                || name.equals("white_gradient_end_color");
    }
}
