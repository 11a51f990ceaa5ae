/*
 * Seeds a fixed list of boolean feature keys with false when they are absent, so those features
 * start disabled. Values already stored are left untouched.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;

final class DesktopFeatureDefaults {
    static synchronized void initialize(SharedPreferences preferences) {
        // Keys that already exist keep their stored value, whether true or false. Only missing
        // keys are written.
        String[] experimental = {
                "recents_corner_radius_enabled",
                "system_application_icon_pack",
                "fix_icon_pack_preview",
                "back_gesture_remove_smart",
                "back_gesture_dark_background",
                "gesture_bar_width_enabled",
                "fix_zygote_restart_unlock",
                "remove_fingerprint_animation",
        };
        // The editor is created lazily, so when every key already exists nothing is opened or
        // committed.
        SharedPreferences.Editor editor = null;
        for (String key : experimental) {
            if (!preferences.contains(key)) {
                if (editor == null) editor = preferences.edit();
                editor.putBoolean(key, false);
            }
        }
        // commit writes synchronously. The method is static synchronized, so concurrent callers
        // run one after another.
        if (editor != null) editor.commit();
    }
}
