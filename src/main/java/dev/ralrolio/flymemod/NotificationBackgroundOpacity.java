/*
 * Turns a light or dark opacity percentage into a grey ARGB background colour and migrates the
 * single legacy preference into separate light and dark keys.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;

final class NotificationBackgroundOpacity {

    static final String LIGHT = "notification_light_background_opacity_light";

    static final String DARK = "notification_light_background_opacity_dark";

    static final int LIGHT_DEFAULT = 72;

    static final int DARK_DEFAULT = 12;

    static final int MIN_CHANNEL = 0x1a;

    static final int MAX_CHANNEL = 0xff;

    static final int BLUR_ALPHA = 0xb2;

    static final int SOLID_ALPHA = 0xff;

    private NotificationBackgroundOpacity() {}

    static int clamp(int percent) {
        // Clamps to the range 0 to 100, for example 150 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, percent));
    }

    static int effective(int lightPercent, int darkPercent, boolean dark) {
        return clamp(dark ? darkPercent : lightPercent);
    }

    static int color(int percent, boolean blur) {
        int value = clamp(percent);
        // Maps 0 to 100 onto channel 26 to 255, for example 50 gives 26 + round(114.5) = 141, so a
        // blurred card gets 0xB28D8D8D.
        int rgb = MIN_CHANNEL + Math.round(value * (MAX_CHANNEL - MIN_CHANNEL) / 100f);
        int alpha = blur ? BLUR_ALPHA : SOLID_ALPHA;
        return (alpha << 24) | (rgb << 16) | (rgb << 8) | rgb;
    }

    static void initialize(SharedPreferences prefs) {
        // Runs only when a key is missing; an existing key keeps its value and only absent ones
        // are seeded from the legacy value.
        if (prefs.contains(LIGHT) && prefs.contains(DARK)) return;

        int legacy = prefs.getInt("notification_light_background_opacity", 12);
        var editor = prefs.edit();
        if (!prefs.contains(LIGHT)) editor.putInt(LIGHT, LightBackgroundOpacity.effective(legacy, false));
        if (!prefs.contains(DARK)) editor.putInt(DARK, LightBackgroundOpacity.effective(legacy, true));
        // commit writes synchronously, so the new keys are present before later reads.
        editor.commit();
    }
}
