/*
 * Normalises the stored back-gesture width to whole dp in 0..64 with a fixed max of 64, migrating
 * older formats once. Checks run in order: an existing dp value is clamped, a tenths-of-dp pair is
 * divided by ten, a scale in tenths is converted against the device's native edge width from
 * framework resources and secure settings, and otherwise 32 dp is written. Each branch commits
 * synchronously and returns, so only the first matching format counts.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;

final class BackGestureWidthSettings {
    static synchronized void initialize(Context context, SharedPreferences preferences) {
        if (preferences.contains("back_gesture_width_dp")) {
            int migrated = Math.max(0, Math.min(64,
                    preferences.getInt("back_gesture_width_dp", 32)));
            // Example: stored 80 is rewritten as 64; stored 40 with the max already at 64 writes
            // nothing.
            if (migrated != preferences.getInt(
                    "back_gesture_width_dp", 32)
                    || preferences.getInt("back_gesture_width_max_dp", -1)
                    != 64) {
                preferences.edit()
                        .putInt("back_gesture_width_dp", migrated)
                        .putInt("back_gesture_width_max_dp", 64)
                        .commit();
            }
            return;
        }
        // Migrate a width stored in tenths of a dp.
        if (preferences.contains("back_gesture_width_dp_tenths")
                && preferences.contains("back_gesture_width_max_dp_tenths")) {
            // Example: 245 tenths is 24.5, which Math.round turns into 25 dp.
            int migrated = Math.max(0, Math.min(64,
                    Math.round(preferences.getInt("back_gesture_width_dp_tenths", 0) / 10f)));
            preferences.edit()
                    .putInt("back_gesture_width_dp", migrated)
                    .putInt("back_gesture_width_max_dp", 64)
                    .remove("back_gesture_width_dp_tenths")
                    .remove("back_gesture_width_max_dp_tenths")
                    .commit();
            return;
        }
        if (preferences.contains("back_gesture_width_scale_tenths")) {
            var resources = context.getResources();
            float density = resources.getDisplayMetrics().density;
            // Dimensions are looked up by name; the numeric fallback id is used only when
            // getIdentifier returns 0.
            int validOffset = resources.getDimensionPixelSize(dimension(resources,
                    "left_right_swip_gesture_valid_offset",
                    17105924));
            float inset = resources.getDimension(dimension(
                    resources, "config_backGestureInset", 17105115))
                    / density;
            if (inset > 0f) {
                // The inset, now in dp, may be replaced by a DeviceConfig value, but only when
                // positive.
                inset = deviceConfigWidth(inset);
            }
            // Per-side secure scale factors, defaulting to 1, multiply the pixel inset; the int
            // cast truncates.
            int edgeLeft = (int) (inset * density * sensitivity(context, "left"));
            int edgeRight = (int) (inset * density * sensitivity(context, "right"));
            // The native width is the narrower edge, capped by the valid offset and floored at 0.
            int nativeLf = Math.max(0, Math.min(
                    validOffset, Math.min(edgeLeft, edgeRight)));
            float nativeFlyme = nativeLf / density;
            int oldScale = Math.max(0, Math.min(
                    20,
                    preferences.getInt("back_gesture_width_scale_tenths",
                            10)));
            // Example: an old scale of 15 tenths with a native width of 20 dp gives round(15 × 20
            // / 10) = 30 dp.
            int migrated = Math.max(0, Math.min(64,
                    Math.round(oldScale * nativeFlyme / 10f)));
            preferences.edit()
                    .putInt("back_gesture_width_dp", migrated)
                    .putInt("back_gesture_width_max_dp", 64)
                    .remove("back_gesture_width_scale_tenths")
                    .commit();
            return;
        }
        preferences.edit()
                .putInt("back_gesture_width_dp", 32)
                .putInt("back_gesture_width_max_dp", 64)
                .commit();
    }

    private static int dimension(Resources resources, String name, int fallback) {
        int id = resources.getIdentifier(name, "dimen", "android");
        return id != 0 ? id : fallback;
    }

    private static float sensitivity(Context context, String side) {
        return Settings.Secure.getFloat(context.getContentResolver(),
                "back_gesture_inset_scale_" + side, 1f);
    }

    private static float deviceConfigWidth(float fallback) {
        try {
            // Any reflection or permission failure while calling DeviceConfig.getFloat returns the
            // fallback unchanged.
            return (float) Class.forName("android.provider.DeviceConfig")
                    .getMethod("getFloat", String.class, String.class, float.class)
                    .invoke(null, "systemui", "back_gesture_edge_width", fallback);
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return fallback;
        }
    }
}
