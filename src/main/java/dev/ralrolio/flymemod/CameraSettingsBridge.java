/*
 * Keeps the module's own preferences and the remote preference file camera_settings of every bound
 * XposedService in step. onCreate loads the local preferences, migrates one old key, registers a
 * change listener and a service listener, and resumes font mounts on a separate thread. Whenever a
 * listed local key changes or a service binds, publish rebuilds the full map of desired values
 * from the local preferences. It then writes to each service only the entries that differ and
 * removes retired keys. Bound services live in a concurrent set that onServiceBind and
 * onServiceDied maintain, and registered observers run after every change to that set.
 */
package dev.ralrolio.flymemod;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

public final class CameraSettingsBridge extends Application {
    /**
     * Name of the remote preference file that publish opens with getRemotePreferences on each
     * bound service.
     */
    static final String REMOTE_FILE = "camera_settings";
    /**
     * A copy-on-write set, so publish and xposedServices can iterate it while the service
     * callbacks add or remove entries; a service added twice is stored once.
     */
    private final Set<XposedService> services = new CopyOnWriteArraySet<>();
    /**
     * A set, so a Runnable added twice still runs only once per change.
     */
    private final Set<Runnable> serviceObservers = new CopyOnWriteArraySet<>();
    /**
     * Read by publish and never null once onCreate or publishNow has run; it must be assigned
     * before publish is called.
     */
    private SharedPreferences local;

    /**
     * Returns a copy, so callers can keep or iterate it without seeing later binds or deaths.
     */
    public List<XposedService> xposedServices() {
        return new ArrayList<>(services);
    }

    public void addServiceObserver(Runnable observer) {
        serviceObservers.add(observer);
    }

    public void removeServiceObserver(Runnable observer) {
        serviceObservers.remove(observer);
    }

    /**
     * Runs every observer synchronously on the caller's thread; an observer that throws stops the
     * remaining ones and propagates to the caller.
     */
    private void notifyServicesChanged() {
        serviceObservers.forEach(Runnable::run);
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be collected and stop firing. A null key means the preferences were
     * cleared, and that triggers both the tile sync and a full publish.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (preferences, key) -> {
        if (key == null || HomeControlsTileSettings.KEY.equals(key)) {
            HomeControlsTileSettings.sync(this);
        }
        // This list must cover every local key that publish reads; a key read by publish but
        // missing here reaches services only on the next bind or on some other listed change. Any
        // key starting with landscape_game_mode_ counts, because each package's mode feeds the
        // joined landscape_game_modes value.
        if (key == null || HomeControlsTileSettings.KEY.equals(key)
                || "fix_media_startup".equals(key)
                || "android_version_kernel".equals(key)
                || "status_battery_capacity".equals(key)
                || "earphone_noise_control".equals(key)
                || "heymelody_noise_control".equals(key)
                || "status_bar_lyric_avoid".equals(key)
                || "ticker_lyric_avoid_enabled".equals(key)
                || "system_application_icon_pack".equals(key)
                || "dark_system_app_black_background".equals(key)
                || "wireless_debug_theme_fix".equals(key)
                || "fix_zygote_restart_unlock".equals(key)
                || "fingerprint_success_haptic".equals(key)
                || "remove_fingerprint_animation".equals(key)
                || "lock_clock_font".equals(key)
                || "lock_clock_spacing_enabled".equals(key)
                || "lock_clock_spacing".equals(key)
                || "clock_font_weight".equals(key)
                || "settings_home_force_google".equals(key)
                || "photo_preview_system_rotation".equals(key)
                || "back_gesture_remove_smart".equals(key)
                || "back_gesture_width_enabled".equals(key)
                || "back_gesture_width_dp".equals(key)
                || "camera_disable_auto_night".equals(key)
                || "camera_night_exposure_enabled".equals(key)
                || "camera_night_exposure_ms".equals(key)
                || "camera_live_preroll_enabled".equals(key)
                || "camera_live_preroll_ms".equals(key)
                || "camera_keep_filter".equals(key)
                || "camera_filter_strength_enabled".equals(key)
                || "camera_corner_bottom_left".equals(key)
                || "camera_corner_bottom_right".equals(key)
                || "camera_beauty_button_mode".equals(key)
                || "camera_hide_watermark_to_menu".equals(key)
                || "camera_shutter_scale_enabled".equals(key)
                || "camera_shutter_scale_percent".equals(key)
                || "camera_color_space_mode".equals(key)
                || "camera_disable_hdr_fusion".equals(key)
                || "camera_disable_raw_mfnr".equals(key)
                || "camera_disable_action_shot".equals(key)
                || "camera_disable_qcom_mfnr".equals(key)
                || "camera_disable_super_zoom".equals(key)
                || "camera_noise_reduction_mode".equals(key)
                || "camera_edge_mode".equals(key)
                || "camera_ltm_dark_boost_enabled".equals(key)
                || "camera_ltm_dark_boost".equals(key)
                || "camera_ltm_dynamic_contrast_enabled".equals(key)
                || "camera_ltm_dynamic_contrast".equals(key)
                || "camera_ltm_bright_suppress_enabled".equals(key)
                || "camera_ltm_bright_suppress".equals(key)
                || "camera_jpeg_quality_enabled".equals(key)
                || "camera_jpeg_quality".equals(key)
                || "camera_shadow_desaturate_enabled".equals(key)
                || "camera_shadow_desaturate".equals(key)
                || "camera_qcom_saturation_enabled".equals(key)
                || "camera_qcom_saturation".equals(key)
                || "camera_zero_shutter_lag".equals(key)
                || "launcher_extra_row".equals(key)
                || "wechat_immersive_navigation".equals(key)
                || "app_immersive_navigation_packages".equals(key)
                || "landscape_game_packages".equals(key)
                || "landscape_game_enabled".equals(key)
                || key != null && key.startsWith("landscape_game_mode_")
                || "small_window_limit_enabled".equals(key)
                || "small_window_limit".equals(key)
                || "dark_app_whitelist_mode".equals(key)
                || "dark_app_special_packages".equals(key)) {
            // One changed key is enough, since publish rebuilds the whole map and skips unchanged
            // entries for each service.
            publish();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        FontFailureLog.initialize(this);
        SystemFontStore.INSTANCE.migrateChoices(this);
        // Must be assigned before either listener is registered, because both paths end in
        // publish, which reads local.
        local = ModuleSettings.preferences(this);
        // One-time migration: the old boolean becomes camera_beauty_button_mode 1 only when the
        // new key is absent and the old one is true, so a mode already chosen is never
        // overwritten. For example, old=true with no mode stored gives mode 1, while old=false
        // leaves both keys untouched.
        if (!local.contains("camera_beauty_button_mode")
                && local.getBoolean("camera_hide_beauty_to_menu", false)) {
            local.edit()
                    .putInt("camera_beauty_button_mode", 1)
                    .remove("camera_hide_beauty_to_menu")
                    .apply();
        }
        local.registerOnSharedPreferenceChangeListener(changes);
        // Runs once at startup so the tile state matches the preferences before any change event
        // arrives.
        HomeControlsTileSettings.sync(this);
        SystemIconPackStore.get(this);
        // Runs on its own named thread so onCreate does not wait for font mounts to resume.
        new Thread(() -> SystemFontMounts.INSTANCE.resume(this),
                "FlymeMod-font-mount-resume").start();
        // Registered last, after local is ready, because onServiceBind calls publish immediately.
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                // Added before publish so the new service is included in the write loop; the
                // services bound earlier are diffed again too, but only their differences are
                // committed.
                services.add(service);
                SystemFontStore.enqueueSync(CameraSettingsBridge.this, service);
                publish();
                notifyServicesChanged();
            }

            @Override
            public void onServiceDied(XposedService service) {
                // Nothing is written here; the dead service is only dropped from the set, and
                // observers are told.
                services.remove(service);
                notifyServicesChanged();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, whatever changed, rebuilds the store returned by
        // SystemIconPackStore.get.
        SystemIconPackStore.get(this).rebuild();
    }

    /**
     * Lazily loads local, so a call before onCreate does not reach publish with a null preferences
     * field.
     */
    void publishNow() {
        if (local == null) local = ModuleSettings.preferences(this);
        publish();
    }

    /**
     * Builds the full desired state from local preferences, then for each service diffs it against
     * the remote file and commits once if anything differs. An unset local key is published with
     * the default given here, for example back_gesture_width_dp 32 and camera_jpeg_quality 98.
     */
    private void publish() {
        // Copied into a new HashSet because the set returned by getStringSet must not be modified,
        // and this one may be cleared next.
        Set<String> games = new HashSet<>(local.getStringSet("landscape_game_packages", Collections.emptySet()));
        // When landscape games are disabled the set is emptied, so no package lines are produced,
        // while the per-package mode keys stay stored locally.
        if (!local.getBoolean("landscape_game_enabled", false)) games.clear();
        // Sorted so the joined string is stable and the remote diff sees no change when only set
        // order differs. Example: packages b.game and a.game, with landscape_game_mode_a.game=2
        // and no key for b.game, give "a.game=2\nb.game=0".
        String modes = games.stream().sorted()
                .map(pkg -> pkg + "=" + local.getInt(
                        "landscape_game_mode_" + pkg, 0))
                .collect(Collectors.joining("\n"));
        Map<String, Object> desired = new HashMap<>();
        // Always published as true, whatever the local value is; locally that key only drives the
        // tile sync in the listener.
        desired.put(HomeControlsTileSettings.KEY, true);
        desired.put("fix_media_startup",
                local.getBoolean("fix_media_startup", false));
        desired.put("launcher_extra_row",
                local.getBoolean("launcher_extra_row", false));
        desired.put("heymelody_noise_control",
                local.getBoolean("heymelody_noise_control", false));
        desired.put("earphone_noise_control",
                local.getBoolean("earphone_noise_control", false));
        desired.put("ticker_lyric_avoid_enabled",
                local.getBoolean("ticker_lyric_avoid_enabled", false));
        desired.put("status_bar_lyric_avoid",
                local.getBoolean("status_bar_lyric_avoid", false));
        desired.put("system_application_icon_pack",
                local.getBoolean("system_application_icon_pack", false));
        desired.put("dark_system_app_black_background",
                local.getBoolean("dark_system_app_black_background", false));
        desired.put("wireless_debug_theme_fix",
                local.getBoolean("wireless_debug_theme_fix", false));
        desired.put("fix_zygote_restart_unlock",
                local.getBoolean("fix_zygote_restart_unlock", false));
        desired.put("fingerprint_success_haptic",
                local.getBoolean("fingerprint_success_haptic", false));
        desired.put("remove_fingerprint_animation",
                local.getBoolean("remove_fingerprint_animation", false));
        desired.put("lock_clock_font",
                local.getInt("lock_clock_font", 0));
        desired.put("lock_clock_spacing_enabled",
                local.getBoolean("lock_clock_spacing_enabled", false));
        desired.put("lock_clock_spacing", local.getInt("lock_clock_spacing", 0));
        desired.put("clock_font_weight",
                local.getInt("clock_font_weight", 0));
        desired.put("android_version_kernel",
                local.getBoolean("android_version_kernel", false));
        desired.put("status_battery_capacity",
                local.getBoolean("status_battery_capacity", false));
        desired.put("settings_home_force_google",
                local.getBoolean("settings_home_force_google", false));
        desired.put("back_gesture_remove_smart",
                local.getBoolean("back_gesture_remove_smart", false));
        desired.put("back_gesture_width_enabled",
                local.getBoolean("back_gesture_width_enabled", false));
        desired.put("back_gesture_width_dp",
                local.getInt("back_gesture_width_dp", 32));
        desired.put("photo_preview_system_rotation",
                local.getBoolean("photo_preview_system_rotation", false));
        desired.put("camera_disable_auto_night",
                local.getBoolean("camera_disable_auto_night", false));
        desired.put("camera_night_exposure_enabled",
                local.getBoolean("camera_night_exposure_enabled", false));
        desired.put("camera_night_exposure_ms",
                local.getInt("camera_night_exposure_ms", 3000));
        desired.put("camera_live_preroll_enabled",
                local.getBoolean("camera_live_preroll_enabled", false));
        desired.put("camera_live_preroll_ms",
                local.getInt("camera_live_preroll_ms", 500));
        desired.put("camera_keep_filter",
                local.getBoolean("camera_keep_filter", false));
        desired.put("camera_filter_strength_enabled",
                local.getBoolean("camera_filter_strength_enabled", false));
        desired.put("camera_corner_bottom_left",
                local.getInt("camera_corner_bottom_left", 0));
        desired.put("camera_corner_bottom_right",
                local.getInt("camera_corner_bottom_right", 0));
        desired.put("camera_beauty_button_mode",
                local.getInt("camera_beauty_button_mode", 0));
        desired.put("camera_hide_watermark_to_menu",
                local.getBoolean("camera_hide_watermark_to_menu", false));
        desired.put("camera_shutter_scale_enabled",
                local.getBoolean("camera_shutter_scale_enabled", false));
        desired.put("camera_shutter_scale_percent",
                local.getInt("camera_shutter_scale_percent", 120));
        desired.put("camera_color_space_mode",
                local.getInt("camera_color_space_mode", 0));
        desired.put("camera_disable_hdr_fusion",
                local.getBoolean("camera_disable_hdr_fusion", false));
        desired.put("camera_disable_raw_mfnr",
                local.getBoolean("camera_disable_raw_mfnr", false));
        desired.put("camera_disable_action_shot",
                local.getBoolean("camera_disable_action_shot", false));
        desired.put("camera_disable_qcom_mfnr",
                local.getBoolean("camera_disable_qcom_mfnr", false));
        desired.put("camera_disable_super_zoom",
                local.getBoolean("camera_disable_super_zoom", false));
        desired.put("camera_noise_reduction_mode",
                local.getInt("camera_noise_reduction_mode", 0));
        desired.put("camera_edge_mode",
                local.getInt("camera_edge_mode", 0));
        desired.put("camera_ltm_dark_boost_enabled",
                local.getBoolean("camera_ltm_dark_boost_enabled", false));
        desired.put("camera_ltm_dark_boost",
                local.getInt("camera_ltm_dark_boost", 30));
        desired.put("camera_ltm_dynamic_contrast_enabled",
                local.getBoolean("camera_ltm_dynamic_contrast_enabled", false));
        desired.put("camera_ltm_dynamic_contrast",
                local.getInt("camera_ltm_dynamic_contrast", -30));
        desired.put("camera_ltm_bright_suppress_enabled",
                local.getBoolean("camera_ltm_bright_suppress_enabled", false));
        desired.put("camera_ltm_bright_suppress",
                local.getInt("camera_ltm_bright_suppress", 0));
        desired.put("camera_jpeg_quality_enabled",
                local.getBoolean("camera_jpeg_quality_enabled", false));
        desired.put("camera_jpeg_quality",
                local.getInt("camera_jpeg_quality", 98));
        desired.put("camera_shadow_desaturate_enabled",
                local.getBoolean("camera_shadow_desaturate_enabled", false));
        desired.put("camera_shadow_desaturate",
                local.getInt("camera_shadow_desaturate", 35));
        desired.put("camera_qcom_saturation_enabled",
                local.getBoolean("camera_qcom_saturation_enabled", false));
        desired.put("camera_qcom_saturation",
                local.getInt("camera_qcom_saturation", 4));
        desired.put("camera_zero_shutter_lag",
                local.getBoolean("camera_zero_shutter_lag", false));
        desired.put("wechat_immersive_navigation",
                local.getBoolean("wechat_immersive_navigation", false));
        // Its value goes through the same type dispatch in the write loop as every other entry.
        desired.put("app_immersive_navigation_packages",
                ModuleSettings.navigationApplications(local));
        // Per-package modes reach services only as this one joined string, never as individual
        // landscape_game_mode_ keys.
        desired.put("landscape_game_modes", modes);
        desired.put("small_window_limit_enabled",
                local.getBoolean("small_window_limit_enabled", false));
        desired.put("small_window_limit", local.getInt("small_window_limit", 3));
        desired.put("dark_app_whitelist_mode",
                local.getBoolean("dark_app_whitelist_mode", false));
        desired.put("dark_app_special_packages",
                local.getBoolean("dark_app_special_packages", false));
        // Retired keys, deleted from each remote file when present; camera_hide_beauty_to_menu is
        // included because onCreate migrates it into camera_beauty_button_mode.
        String[] obsolete = {
                "auto_brightness_offset_enabled",
                "auto_brightness_offset",
                "camera_disable_color_enhancement",
                "camera_hide_beauty_to_menu",
                "camera_filter_strength",
                "camera_native_qcom_pipeline",
                "camera_disable_super_portrait",
                "camera_disable_ai_moon",
                "camera_disable_depurple",
                "camera_disable_face_undistort",
        };
        // Each service is handled on its own; a RuntimeException from one is logged, and the loop
        // continues with the next.
        for (XposedService service : services) {
            try {
                SharedPreferences remote = service.getRemotePreferences(REMOTE_FILE);
                // Snapshot used to decide what to write; obsolete keys are removed only when
                // present, so an already up-to-date file produces no commit.
                Map<String, ?> current = remote.getAll();
                SharedPreferences.Editor editor = remote.edit();
                boolean changed = false;
                for (String key : obsolete) {
                    if (current.containsKey(key)) {
                        editor.remove(key);
                        changed = true;
                    }
                }
                for (Map.Entry<String, Object> entry : desired.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Skipped only when the key exists with an equal value; a stored value of a
                    // different boxed type is not equal and is overwritten.
                    if (current.containsKey(key) && Objects.equals(current.get(key), value)) continue;
                    changed = true;
                    // Dispatches on the boxed type chosen when desired was built: Boolean from
                    // getBoolean, Integer from getInt, and String for the joined modes.
                    if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                    else if (value instanceof String) editor.putString(key, (String) value);
                    else if (value instanceof Set) {
                        @SuppressWarnings("unchecked")
                        Set<String> valueSet = (Set<String>) value;
                        editor.putStringSet(key, valueSet);
                    }
                }
                // commit writes synchronously and runs at most once per service, only when at
                // least one key was removed or changed.
                if (changed) editor.commit();
            } catch (RuntimeException error) {
                Log.e("FlymeMod", "Cannot publish camera settings", error);
            }
        }
    }
}
