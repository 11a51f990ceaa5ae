/*
 * The module app's one settings store and the names shared by its screens, SettingsProvider and
 * the hooks: the provider URI, the key arrays behind generated switch rows, the readers that
 * derive a value from several keys, and the getters that bring a stored number into the range of
 * its settings slider.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Set;

final class ModuleSettings {
    /** SettingsProvider's authority as the manifest declares it; observers and queries use this exact Uri. */
    static final Uri URI = Uri.parse("content://dev.ralrolio.flymemod.settings");

    /** Index 0 keeps the native clock; the others are clock_fonts/<name>.ttf asset base names. */
    static final String[] CLOCK_FONT_NAMES = {"跟随系统", "Inter", "Manrope", "Rubik", "Lato"};

    /** Sleep mode, VPN, location, cast, hotspot, screen recording, camera in use, microphone in use. */
    static final String[] HIDE_STATUS_ICON_KEYS = {
            "hide_status_icon_sleep",
            "hide_status_icon_vpn",
            "hide_status_icon_location",
            "hide_status_icon_cast",
            "hide_status_icon_hotspot",
            "hide_status_icon_screen_record",
            "hide_status_icon_camera",
            "hide_status_icon_microphone",
    };

    /** {folder name, preference key} of each shared-storage folder that may be kept from being created. */
    static final String[][] MEDIA_FOLDERS = {
            {"Alarms", "block_media_folder_alarms"},
            {"Audiobooks", "block_media_folder_audiobooks"},
            {"Notifications", "block_media_folder_notifications"},
            {"Podcasts", "block_media_folder_podcasts"},
            {"Recordings", "block_media_folder_recordings"},
            {"Ringtones", "block_media_folder_ringtones"},
    };

    static final String KEY_SYSTEM_FONT_ZH = "system_font_zh";
    static final String KEY_SYSTEM_FONT_LATIN = "system_font_latin";
    static final String KEY_SYSTEM_FONT_MONO = "system_font_mono";
    static final String KEY_SYSTEM_FONT_EMOJI = "system_font_emoji";

    private ModuleSettings() {
    }

    /**
     * Device-protected, so the boot receivers can read it before the first unlock. The one-time
     * migrations run on each open; once done they only read.
     */
    static SharedPreferences preferences(Context context) {
        Context storage = context.createDeviceProtectedStorageContext();
        SharedPreferences preferences = storage.getSharedPreferences(
                "dev.ralrolio.flymemod_preferences", Context.MODE_PRIVATE);
        DesktopFeatureDefaults.initialize(preferences);
        BackGestureWidthSettings.initialize(context, preferences);
        return preferences;
    }

    static Set<String> navigationApplications(SharedPreferences preferences) {
        Set<String> packages = preferences.getStringSet("app_immersive_navigation_packages", null);
        return packages == null ? Collections.emptySet() : Collections.unmodifiableSet(packages);
    }

    /** The launcher's hidden apps stored here before they moved to the privacy space. */
    static boolean hasPendingLegacyHiddenAppsMigration(SharedPreferences preferences) {
        return !preferences.getBoolean("hidden_launcher_apps_migrated_to_privacy", false)
                && !preferences.getStringSet("hidden_launcher_apps", Collections.emptySet()).isEmpty();
    }

    static List<String> legacyHiddenAppsOrdered(SharedPreferences preferences) {
        return HiddenAppOrder.reconcile(
                preferences.getStringSet("hidden_launcher_apps", Collections.emptySet()),
                preferences.getString("hidden_launcher_app_order", ""));
    }

    /** The style picker's value; before it existed, the white active tiles switch meant style 1. */
    static int controlCenterStyle(SharedPreferences preferences) {
        return preferences.getInt("coloros_control_center_style",
                preferences.getBoolean("white_active_tiles", false) ? 1 : 0);
    }

    /** 0 keeps the native network card; 1 splits it. */
    static int networkSplitStyle(SharedPreferences preferences) {
        return preferences.getBoolean("split_network_card", false) ? 1 : 0;
    }

    /** The fold mode applies only to a split network card; 0 off, 1 fold while idle, 2 playback card. */
    static int networkCardFoldMode(SharedPreferences preferences) {
        return networkSplitStyle(preferences) == 0 ? 0
                : clamp(preferences.getInt("network_card_fold_mode", 0), 0, 2);
    }

    static int cameraLtmStrength(int value) {
        return clamp(value, -100, 100);
    }

    static int cameraJpegQuality(int value) {
        return clamp(value, 85, 100);
    }

    static int cameraShadowDesaturate(int value) {
        return clamp(value, 5, 100);
    }

    static int cameraQcomSaturation(int value) {
        return clamp(value, 0, 10);
    }

    static int cameraFilterStrength(int value) {
        return clamp(value, 0, 100);
    }

    static int cameraLivePrerollMs(int value) {
        return clamp(value, 0, 1000);
    }

    static int cameraNightExposureMs(int value) {
        return clamp(value, 500, 10000);
    }

    static int cameraShutterScalePercent(int value) {
        return clamp(value, 100, 150);
    }

    static int gestureBarWidth(int value) {
        return clamp(value, 80, 120);
    }

    static int homeIconMinimumSizeScale(int value) {
        return clamp(value, 50, 100);
    }

    static int launcherIconLabelGapDp(int value) {
        return clamp(value, 0, 8);
    }

    static int tileForegroundBrightness(int value) {
        return clamp(value, 50, 90);
    }

    static int backGestureDarkOpacity(int value) {
        return clamp(value, 50, 100);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
