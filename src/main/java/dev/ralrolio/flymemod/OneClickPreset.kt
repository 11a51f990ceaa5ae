/*
 * Defines a one-click preset over the mod's SharedPreferences. It is built from a boolean map,
 * which comes from the settings tree plus fixed key sets, and a table of integer values. isEnabled
 * reports whether any part of the preset is currently active. apply writes either the whole preset
 * or a reset into a caller-supplied editor, which the caller still has to commit. Both methods
 * read the same key sets, so adding a key to one set changes both detection and reset.
 */
package dev.ralrolio.flymemod

import android.content.SharedPreferences

object OneClickPreset {
    /**
     * Keys that are part of the preset but written as false. The membership test at the end of
     * switches forces them off even if the settings tree also lists them.
     */
    private val disabledSwitches = setOf(
        // 系统
        "launcher_extra_row",
        "control_center_clock_monospace",
        "control_center_clock_spacing_enabled",
        "status_bar_clock_monospace",
        "status_bar_clock_spacing_enabled",
        "coloros_control_center_contour",
        "coloros_notification_contour",
        "launcher_icon_contour",
        "launcher_menu_contour",
        "launcher_widget_contour",
        "control_center_buttons_up",
        "mobile_signal_left_of_wifi",
        // 相机
        "camera_jpeg_quality_enabled",
        "camera_disable_action_shot",
        "camera_disable_qcom_mfnr",
        "camera_disable_super_zoom",
        "camera_qcom_saturation_enabled",
        "camera_ltm_dark_boost_enabled",
        "camera_ltm_dynamic_contrast_enabled",
        "camera_ltm_bright_suppress_enabled",
    )
    /**
     * Every switch key under the camera_advanced_pipeline group, including nested switch children.
     * Other item kinds are skipped, and a missing group yields an empty set. The preset writes all
     * of these as false.
     */
    private val advancedCameraPipelineSwitches: Set<String> by lazy {
        mutableSetOf<String>().also { keys ->
            fun SettingsItem.collect() {
                when (this) {
                    is SwitchItem -> {
                        keys.add(key)
                        children.forEach { it.collect() }
                    }

                    else -> Unit
                }
            }
            SETTINGS_GROUPS["camera_advanced_pipeline"].orEmpty().forEach { group ->
                group.items.forEach { it.collect() }
            }
        }
    }

    private val additionalSwitches = setOf(
        "aod_clock_monospace",
        "aod_clock_spacing_enabled",
        "back_gesture_width_enabled",
        "network_tile_dark_spinner_fix",
        "store_hide_download_recommendations",
        "store_hide_everyone_watching",
        "store_hide_high_rated",
        "store_hide_star_apps",
        "store_hide_you_may_like",
        "store_detail_hide_reviews",
        "store_detail_hide_same_model",
        "store_detail_hide_topics",
        "store_empty_application_page",
        "store_hide_community",
        "store_hide_daily",
        "store_hide_popular",
        "store_hide_search_hot",
        "store_hide_search_recommendations",
        "white_active_tiles",
    )

    /**
     * This is lazy so that applicationSwitches, declared further down, is already initialised when
     * the map is first built. An eager initializer here would read it before it is set.
     */
    val switches: Map<String, Boolean> by lazy {
        mutableSetOf<String>().also { keys ->
            fun SettingsItem.collect() {
                when (this) {
                    is SwitchItem -> {
                        keys.add(key)
                        children.forEach { it.collect() }
                    }

                    is FolderBlockItem -> keys.add(key)
                    is ColorItem -> keys.add(key)
                    else -> Unit
                }
            }
            SETTINGS_GROUPS.values.flatten().forEach { group ->
                group.items.forEach { it.collect() }
            }
            // All sources go into one insertion-ordered set, so duplicates collapse. A key maps to
            // true unless it is in disabledSwitches or advancedCameraPipelineSwitches; for
            // example, camera_jpeg_quality_enabled maps to false.
            keys.add(HIDE_DISABLED_APPS_ITEM.key)
            keys.addAll(additionalSwitches)
            keys.addAll(applicationSwitches)
            keys.addAll(disabledSwitches)
            keys.addAll(advancedCameraPipelineSwitches)
        }.associateWith { it !in disabledSwitches && it !in advancedCameraPipelineSwitches }
    }

    /**
     * Integer settings written when the preset is enabled. Disabling does not reset them unless
     * the key is also in modeKeys.
     */
    val values = mapOf(
        "status_bar_charging_info" to 1,
        "status_bar_icon_style" to 2,
        "aod_clock_font" to 2,
        "aod_clock_spacing" to 0,
        "back_gesture_dark_opacity" to 75,
        "back_gesture_width_dp" to 32,
        "qs_blur_scale" to 50,
        "camera_night_exposure_ms" to 1_000,
        "camera_live_preroll_ms" to 500,
        "camera_corner_bottom_left" to 3,
        "camera_corner_bottom_right" to 1,
        "camera_beauty_button_mode" to 0,
        "camera_shutter_scale_percent" to 120,
        "camera_jpeg_quality" to 98,
        "camera_shadow_desaturate" to 35,
        "small_window_limit" to 3,
        "clock_font_weight" to 300,
        "coloros_control_center_active_color" to 0x80E6F2FF.toInt(),
        "coloros_control_center_style" to 1,
        "control_center_buttons_up_distance" to 8,
        "control_center_clock_date_up_distance" to 8,
        "control_center_clock_font" to 2,
        "control_center_clock_spacing" to 0,
        "control_center_clock_weight" to 0,
        "control_center_tile_corner_percent" to 30,
        "folder_corner_radius_dp" to 16,
        "gesture_bar_width_dp" to 100,
        "home_icon_minimum_size_scale" to 80,
        "light_tile_background_opacity" to 10,
        "lock_clock_font" to 2,
        "lock_clock_spacing" to -4,
        "notification_background_saturation" to 50,
        "notification_corner_percent" to 30,
        "notification_light_background_opacity" to 10,
        NotificationBackgroundOpacity.LIGHT to 70,
        NotificationBackgroundOpacity.DARK to 10,
        "qs_blur_radius" to 15,
        "status_bar_clock_font" to 2,
        "status_bar_clock_spacing" to 0,
        "status_bar_clock_weight" to 0,
        "tile_background_saturation" to 50,
        "volume_first_four_steps" to 1,
    )

    /**
     * Integer keys where 0 means off. isEnabled treats any nonzero value as active, and disabling
     * writes 0 to each.
     */
    private val modeKeys = setOf(
        "status_bar_icon_style",
        "ticker_display_mode",
        "status_bar_charging_info",
        "coloros_control_center_style",
        "volume_first_four_steps",
        "lock_clock_font",
        "aod_clock_font",
        "status_bar_clock_font",
        "control_center_clock_font",
        "clock_font_weight",
        "status_bar_clock_weight",
        "control_center_clock_weight",
        "camera_color_space_mode",
        "camera_noise_reduction_mode",
        "camera_edge_mode",
    )

    /**
     * Switches that count as active in isEnabled only when their matching package list is
     * non-empty.
     */
    private val listBackedSwitches = setOf(
        "hidden_launcher_apps_enabled",
        "landscape_game_enabled",
    )

    /**
     * Per-app switches that the preset turns on; they also feed into switches.
     */
    private val applicationSwitches = setOf(
        "wechat_immersive_navigation",
        "dark_app_special_packages",
        "hidden_launcher_apps_enabled",
        "landscape_game_enabled",
    )

    fun isEnabled(preferences: SharedPreferences): Boolean {
        // Any stored true among the switch keys counts, except the list-backed ones, which are
        // checked below against their package sets.
        if (switches.keys.any {
                it !in listBackedSwitches && preferences.getBoolean(it, false)
            }) {
            return true
        }
        if (preferences.getBoolean("hidden_launcher_apps_enabled", false) &&
            preferences.getStringSet("hidden_launcher_apps", emptySet()).orEmpty().isNotEmpty()
        ) {
            return true
        }
        if (preferences.getBoolean("landscape_game_enabled", false) &&
            preferences.getStringSet("landscape_game_packages", emptySet()).orEmpty().isNotEmpty()
        ) {
            return true
        }
        // Only modeKeys are checked here; other entries of values do not affect the result.
        return modeKeys.any {
            preferences.getInt(it, 0) != 0
        }
    }

    fun apply(editor: SharedPreferences.Editor, enabled: Boolean) {
        if (enabled) {
            switches.forEach { (key, value) -> editor.putBoolean(key, value) }
            // These mode keys have no entry in values, so they are zeroed explicitly.
            editor.putInt("ticker_display_mode", 0)
            editor.putInt("camera_color_space_mode", 0)
            editor.putInt("camera_noise_reduction_mode", 0)
            editor.putInt("camera_edge_mode", 0)
            // A zero value for a mode key is skipped, leaving the stored setting as it was. For
            // example, control_center_clock_weight maps to 0 and is not written, while
            // aod_clock_spacing is also 0 but is not a mode key, so it is written.
            values.forEach { (key, value) ->
                if (key !in modeKeys || value != 0) editor.putInt(key, value)
            }
        } else {
            // The reset turns every preset switch off and zeroes the mode keys; other integer
            // values keep what the preset wrote.
            switches.keys.forEach { editor.putBoolean(it, false) }
            applicationSwitches.forEach { editor.putBoolean(it, false) }
            modeKeys.forEach { editor.putInt(it, 0) }
        }
    }
}
