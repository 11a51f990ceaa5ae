/*
 * Derives a default recents corner radius in dp from the display's hardware rounded corners,
 * stores it once in preferences, and reads it back clamped.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

final class RecentsCornerSettings {
    /**
     * Takes the smallest positive radius over the four corner positions, which run consecutively
     * from top-left to bottom-left. Returns 0 when there is no WindowManager, no rounded corner,
     * or a RuntimeException.
     */
    static int readHardwareDp(Context context) {
        try {
            WindowManager manager = context.getSystemService(WindowManager.class);
            if (manager == null) return 0;
            WindowMetrics metrics = manager.getMaximumWindowMetrics();
            WindowInsets insets = metrics.getWindowInsets();
            int radius = Integer.MAX_VALUE;
            for (
                int position = RoundedCorner.POSITION_TOP_LEFT;
                position <= RoundedCorner.POSITION_BOTTOM_LEFT;
                position++
            ) {
                RoundedCorner corner = insets.getRoundedCorner(position);
                if (corner != null && corner.getRadius() > 0) {
                    radius = Math.min(radius, corner.getRadius());
                }
            }
            return radius == Integer.MAX_VALUE
                ? 0
                : RecentsCornerGeometry.hardwareDefault(radius, metrics.getDensity());
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    /**
     * Static synchronized, so concurrent first calls cannot both write. An existing value is never
     * overwritten. When the hardware read yields 0, nothing is stored and later calls try again.
     */
    static synchronized void initialize(Context context, SharedPreferences preferences) {
        if (preferences.contains("recents_corner_radius_dp")) return;
        int value = readHardwareDp(context);
        if (value > 0) {
            preferences.edit().putInt("recents_corner_radius_dp", value).commit();
        }
    }

    static int radiusDp(Context context, SharedPreferences preferences) {
        initialize(context, preferences);
        // Falls back to 10 when no value was stored, and every result passes through clamp.
        return RecentsCornerGeometry.clamp(preferences.getInt("recents_corner_radius_dp", 10));
    }
}
