/*
 * Serves the module's stored preferences to a fixed set of system packages as a single-row cursor,
 * and exposes call() methods through which SystemUI fetches a charging-input sample and the
 * launcher reads, migrates, reorders, hides and unhides hidden apps. Every entry point first
 * checks the Binder calling UID: query() checks it against QUERY_PACKAGES, and call() checks it
 * against one package per method group. The provider's own UID always passes. Both paths read the
 * same SharedPreferences from ModuleSettings.preferences, and the hidden-app methods write to it
 * with synchronous commit() and then notify observers of ModuleSettings.URI so that readers of
 * query() reload. The UID checks cache resolved UIDs in fields shared across Binder threads, and
 * insert, update and delete are refused, so call() is the only write path.
 */
package dev.ralrolio.flymemod;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingsProvider extends ContentProvider {
    /**
     * Packages whose UIDs may call query(); a package that is not installed is skipped during the
     * check rather than making it fail.
     */
    private static final String[] QUERY_PACKAGES = {
            "com.android.systemui",
            "com.meizu.flyme.launcher",
            "com.android.settings",
            "com.meizu.mstore",
            "com.meizu.flyme.weather",
            "com.android.packageinstaller",
            "com.meizu.media.camera"
    };

    /**
     * One reader instance is reused by every charging_input_sample call; its protocol() and
     * status() are queried right after read() inside the same cleared-identity block.
     */
    private final ChargingInputReader chargingInputReader = new ChargingInputReader();

    /**
     * Holds only UIDs found to be allowed, always mapped to TRUE; denied UIDs are never stored, so
     * a rejected caller causes a fresh scan of QUERY_PACKAGES on each query. A concurrent map is
     * used because queries arrive on several Binder threads at once.
     */
    private final ConcurrentHashMap<Integer, Boolean> allowedQueryUids = new ConcurrentHashMap<>();

    /**
     * Last UID resolved for SystemUI and for the launcher, or -1 before the first lookup; volatile
     * so a value written on one Binder thread is visible on the others.
     */
    private volatile int cachedSystemUiUid = -1;
    private volatile int cachedLauncherUid = -1;

    @Override
    public boolean onCreate() {
        // Nothing is set up here; the context, package manager and preferences are fetched on each
        // call instead.
        return true;
    }

    /**
     * Returns true for this process's own UID or for the UID of pkg, with isSystemUi choosing
     * which cached slot to read and refresh. On a cache miss the package UID is looked up and
     * stored even when it does not match, so an unrelated caller such as UID 10123 triggers a
     * lookup every time while the slot keeps the real package UID. A package that is not installed
     * yields false.
     */
    private boolean isPackageUid(int callingUid, String pkg, boolean isSystemUi) {
        int selfUid = Process.myUid();
        if (callingUid == selfUid) return true;
        
        // Calling UIDs are never negative, so the initial -1 never matches and the first check
        // always falls through to the lookup.
        int cached = isSystemUi ? cachedSystemUiUid : cachedLauncherUid;
        if (cached == callingUid) return true;
        
        try {
            // Flags 0 asks for no extra info; NameNotFoundException is thrown when the package is
            // absent.
            int uid = getContext().getPackageManager().getPackageUid(pkg, 0);
            if (isSystemUi) {
                cachedSystemUiUid = uid;
            } else {
                cachedLauncherUid = uid;
            }
            return callingUid == uid;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Allows this process's UID first, then resolves each package in QUERY_PACKAGES in turn and
     * stops at the first whose UID equals the caller's.
     */
    private boolean isQueryAllowed(int callingUid) {
        if (callingUid == Process.myUid()) return true;
        Boolean cached = allowedQueryUids.get(callingUid);
        if (cached != null) return cached;
        boolean allowed = false;
        final PackageManager pm = getContext().getPackageManager();
        for (String pkg : QUERY_PACKAGES) {
            try {
                if (callingUid == pm.getPackageUid(pkg, 0)) {
                    allowed = true;
                    break;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // Because only positive results are remembered, a listed package installed after an
        // earlier denial is allowed on its next query.
        if (allowed) allowedQueryUids.put(callingUid, Boolean.TRUE);
        return allowed;
    }

    /**
     * Dispatches on the method name: the charging sample comes first, then the launcher's
     * folder metrics and hidden-app group, and any other name goes to the base class.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (ChargingInfo.METHOD.equals(method)) {
            // Only SystemUI or this process may fetch the charging sample; the SecurityException
            // is passed back across Binder to the caller.
            if (!isPackageUid(Binder.getCallingUid(), "com.android.systemui", true)) {
                throw new SecurityException("Only SystemUI may read charging input");
            }
            Bundle response = new Bundle();
            SharedPreferences prefs = ModuleSettings.preferences(getContext());
            int chargingInfo = prefs.getInt("status_bar_charging_info", 0);
            // When ChargingInfo.enabled rejects the stored mode, the response stays an empty
            // Bundle rather than null.
            if (ChargingInfo.enabled(chargingInfo)) {
                // Clearing the calling identity makes the read run as this app rather than as
                // SystemUI; the finally block restores it even if read() throws, so the Binder
                // thread is not left with the wrong identity.
                long token = Binder.clearCallingIdentity();
                try {
                    // Only mode 3 asks the reader for its extended form and adds the "protocol"
                    // key; a stored 2, for example, calls read(false) and omits "protocol".
                    String sample = chargingInputReader.read(chargingInfo == ChargingInfo.POWER_PROTOCOL);
                    if (chargingInfo == ChargingInfo.POWER_PROTOCOL) {
                        response.putString("protocol", chargingInputReader.protocol());
                    }
                    // "sample_micro" carries the reader's output as returned, and "sample" carries
                    // the ChargingInfo.legacySample form of the same string, so callers expecting
                    // either format find their key.
                    response.putString("sample_micro", sample);
                    response.putString("sample", ChargingInfo.legacySample(sample));
                    response.putString("status", chargingInputReader.status());
                } finally {
                    Binder.restoreCallingIdentity(token);
                }
            }
            return response;
        }
        if (LauncherFolderMetrics.METHOD.equals(method)) {
            // The launcher sends its folder layout in dp; each value is stored under PREFIX plus
            // its bundle key, with the same UID gate as the hidden-app methods.
            if (!isPackageUid(Binder.getCallingUid(), "com.meizu.flyme.launcher", false)) {
                throw new SecurityException("Only the launcher may save folder metrics");
            }
            if (extras == null) throw new IllegalArgumentException("Missing metrics");
            SharedPreferences.Editor editor = ModuleSettings.preferences(getContext()).edit();
            for (String key : extras.keySet()) {
                editor.putFloat(LauncherFolderMetrics.PREFIX + key, extras.getFloat(key));
            }
            if (!editor.commit()) throw new IllegalStateException("保存文件夹布局失败");
            Bundle response = new Bundle();
            response.putBoolean("success", true);
            return response;
        }
        // For a recognised name exactly one flag is true, and the branches below test them in the
        // order migrate, completeMigration, get, reorder, then hide, add and finally unhide.
        boolean migrate = "get_legacy_hidden_launcher_applications".equals(method);
        boolean completeMigration = "complete_hidden_apps_migration".equals(method);
        boolean get = "get_hidden_launcher_applications".equals(method);
        boolean add = "add_hidden_launcher_applications".equals(method);
        boolean reorder = "reorder_hidden_launcher_applications".equals(method);
        boolean unhide = "unhide_launcher_application".equals(method);
        boolean hide = "hide_launcher_application".equals(method);
        if (!migrate && !completeMigration && !get && !add && !reorder && !unhide && !hide) {
            // ContentProvider's default call() returns null for names it does not handle.
            return super.call(method, arg, extras);
        }
        // Every hidden-app method requires the launcher's UID or this process, including the
        // read-only ones.
        if (!isPackageUid(Binder.getCallingUid(), "com.meizu.flyme.launcher", false)) {
            throw new SecurityException("Only the launcher may manage hidden applications");
        }
        SharedPreferences prefs = ModuleSettings.preferences(getContext());
        if (migrate) {
            Bundle response = new Bundle();
            // When no legacy hidden apps are pending, the package list is sent empty rather than
            // left out, so the launcher can read it without a null check.
            boolean pending = ModuleSettings.hasPendingLegacyHiddenAppsMigration(prefs);
            response.putBoolean("hasPending", pending);
            response.putStringArrayList("packages", new ArrayList<>(
                    pending ? ModuleSettings.legacyHiddenAppsOrdered(prefs) : Collections.<String>emptyList()));
            return response;
        }
        if (completeMigration) {
            // Marks the migration as done and clears the module's own hidden app list.
            if (!prefs.edit()
                    .putBoolean("hidden_launcher_apps_migrated_to_privacy", true)
                    .putBoolean("hidden_launcher_apps_enabled", false)
                    .remove("hidden_launcher_apps")
                    .remove("hidden_launcher_app_order")
                    .commit()) {
                // commit() writes synchronously and returns false on failure; the exception keeps
                // the launcher from receiving success for a state that was not saved.
                throw new IllegalStateException("完成隐藏应用迁移失败");
            }
            // Observers of ModuleSettings.URI re-query, so the hidden_launcher_apps column they
            // read drops the cleared list.
            getContext().getContentResolver().notifyChange(ModuleSettings.URI, null);
            Bundle response = new Bundle();
            response.putBoolean("success", true);
            return response;
        }
        // Returns the ordered legacy list without consulting the pending flag, unlike the migrate
        // branch.
        if (get) {
            Bundle response = new Bundle();
            response.putStringArrayList("packages", new ArrayList<>(
                    ModuleSettings.legacyHiddenAppsOrdered(prefs)));
            return response;
        }

        // The working set starts from the stored hidden apps only while migration is pending;
        // afterwards it starts empty, so a later hide or add stores only the packages it names.
        // The set is copied because a set returned by getStringSet must not be modified in place.
        Set<String> current = new HashSet<>(ModuleSettings.hasPendingLegacyHiddenAppsMigration(prefs)
                ? prefs.getStringSet("hidden_launcher_apps", Collections.<String>emptySet())
                : Collections.<String>emptySet());
        if (reorder) {
            // The new order arrives as a string list under "packages" in extras; a missing Bundle
            // or key is rejected before anything is read or written.
            ArrayList<String> ordered = extras == null ? null : extras.getStringArrayList("packages");
            if (ordered == null) throw new IllegalArgumentException("Missing packages");
            // The request is joined with newlines, the same format as the stored order string, and
            // reconciled against the working set; the reconciled list, not the request, is what
            // gets stored and returned.
            List<String> normalized = HiddenAppOrder.reconcile(current, String.join("\n", ordered));
            // Only the order string is written here; the set and the enabled flag stay as they
            // are, and no change notification is sent for a reorder.
            if (!prefs.edit().putString("hidden_launcher_app_order", String.join("\n", normalized)).commit()) {
                throw new IllegalStateException("保存隐藏应用排序失败");
            }
            Bundle response = new Bundle();
            response.putBoolean("success", true);
            response.putStringArrayList("packages", new ArrayList<>(normalized));
            return response;
        }
        if (hide) {
            // The pattern needs at least two dot-separated segments of letters, digits or
            // underscores: "com.example_app" passes, while "example", "com..example" and
            // "com.ex-ample" fail.
            if (arg == null || !arg.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                throw new IllegalArgumentException("Invalid package name");
            }
            // Hiding from the launcher's menu is refused unless launcher_hide_app_menu is on; add
            // and unhide have no such gate.
            if (!prefs.getBoolean("launcher_hide_app_menu", false)) {
                throw new IllegalStateException("允许长按隐藏应用未开启");
            }
            current.add(arg);
        } else if (add) {
            // Each entry is validated as it is added; one bad name throws before the commit below,
            // so a partly built set is never saved.
            ArrayList<String> packages = extras == null ? null : extras.getStringArrayList("packages");
            if (packages == null) throw new IllegalArgumentException("Missing packages");
            for (String pkg : packages) {
                if (pkg == null || !pkg.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                    throw new IllegalArgumentException("Invalid package name");
                }
                current.add(pkg);
            }
        } else {
            // The remaining case is unhide; removing a package that is not in the set leaves the
            // set unchanged but still rewrites the preferences and notifies below.
            if (arg == null || !arg.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                throw new IllegalArgumentException("Invalid package name");
            }
            current.remove(arg);
        }
        // The stored order is reconciled against the updated set so that the order string matches
        // the set saved with it.
        List<String> ordered = HiddenAppOrder.reconcile(current,
                prefs.getString("hidden_launcher_app_order", ""));
        // The set, its order and the enabled flag go in one commit; unhiding the last package, for
        // example, saves an empty set and turns hidden_launcher_apps_enabled off.
        if (!prefs.edit()
                .putStringSet("hidden_launcher_apps", current)
                .putString("hidden_launcher_app_order",
                        String.join("\n", ordered))
                .putBoolean("hidden_launcher_apps_enabled", !current.isEmpty())
                .commit()) {
            throw new IllegalStateException("保存隐藏应用失败");
        }
        getContext().getContentResolver().notifyChange(ModuleSettings.URI, null);
        Bundle response = new Bundle();
        response.putBoolean("success", true);
        // The reconciled order is returned rather than the unordered set, so the launcher gets the
        // same sequence that was stored.
        response.putStringArrayList("packages", new ArrayList<>(ordered));
        return response;
    }

    /**
     * The UID check runs before the URI check, so a caller that is not allowed gets
     * SecurityException even for an unknown URI. Projection, selection and sort order are ignored,
     * and every query returns all columns in one row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isQueryAllowed(Binder.getCallingUid())) {
            throw new SecurityException("Only supported system apps may read module settings");
        }
        if (!ModuleSettings.URI.equals(uri)) throw new IllegalArgumentException("Unknown URI");

        SharedPreferences prefs = ModuleSettings.preferences(getContext());
        // Column names here and in the appends below must stay in the same order as the values
        // list built after the cursor, because the row is matched to columns by position.
        List<String> columns = new java.util.ArrayList<>(Arrays.asList(
                "operation_area_scale",
                "light_tile_background",
                "dark_mode_background_darken",
                "white_active_tiles",
                "network_tile_dark_spinner_fix",
                "wider_heads_up_notifications",
                "qs_blur_radius_enabled",
                "qs_blur_radius",
                "wallpaper_startup_dim_fix",
                "hide_gboard_enabled",
                "recents_swipe_up_kill_enabled",
                "recents_hide_not_running_enabled",
                "stacked_recents_enabled",
                "folder_horizontal_paging",
                "folder_vertical_center",
                "folder_restore_background_color",
                "folder_custom_radius_enabled",
                "folder_corner_radius_dp",
                "original_third_party_notification_icons",
                "monochrome_notification_actions",
                "merge_dual_sim_signal",
                "separate_network_type",
                "hide_disabled_apps_enabled",
                "hide_control_center_lunar_date",
                "block_store_splash_ads",
                "block_weather_recommendations",
                "slider_active_top_corners",
                "store_hide_featured",
                "store_hide_games",
                "store_hide_popular",
                "store_hide_community",
                "store_hide_daily",
                "block_weather_ads",
                "weather_dark_background",
                "store_hide_search_hot",
                "store_empty_application_page",
                "installer_skip_warnings",
                "store_detail_hide_same_model",
                "store_detail_hide_topics",
                "store_hide_search_recommendations",
                "store_detail_hide_reviews",
                "combined_control_center_pull_animation",
                "limit_aod_movement",
                "combined_control_center_collapse_fix",
                "volume_first_four_steps",
                "restore_combined_collapsed_card_height",
                "control_center_translation_origin_fix",
                "combined_empty_shade_keep_open",
                "combined_filter_button_settings",
                "home_icon_minimum_size",
                "home_icon_minimum_size_scale"));
        columns.add("status_bar_wifi_activity");
        columns.add("status_bar_wifi_version");
        columns.add("status_bar_icon_style");
        columns.add("network_icon_order");
        columns.add("combined_collapsed_tile_row");
        columns.add("combined_secondary_expansion_fix");
        columns.add("add_panel_names");
        // Each MEDIA_FOLDERS entry adds its second element as a column name; the value loop reads
        // the same element as the preference key, so the two lists line up as long as both iterate
        // the same array.
        for (String[] folder : ModuleSettings.MEDIA_FOLDERS) columns.add(folder[1]);
        columns.addAll(Arrays.asList(ModuleSettings.HIDE_STATUS_ICON_KEYS));
        columns.add("lock_clock_font");
        columns.add("aod_clock_font");
        columns.add("status_bar_clock_font");
        columns.add("status_bar_lyric_avoid");
        columns.add("hide_status_bar_lyric_icon");
        columns.add("ticker_lyric_avoid_enabled");
        columns.add("ticker_display_mode");
        columns.add("ticker_left_of_cutout");
        columns.add("status_bar_charging_info");
        columns.add("control_center_clock_font");
        columns.add("lock_clock_monospace");
        columns.add("aod_clock_monospace");
        columns.add("status_bar_clock_monospace");
        columns.add("control_center_clock_monospace");
        columns.add("status_bar_clock_weight");
        columns.add("control_center_clock_weight");
        columns.add("control_center_date_time_single_line");
        columns.add("control_center_date_time_single_line_size");
        columns.add("control_center_clock_date_up");
        columns.add("clock_font_weight");
        columns.add("lock_clock_spacing");
        columns.add("aod_clock_spacing");
        columns.add("status_bar_clock_spacing");
        columns.add("control_center_clock_spacing");
        columns.add("lock_clock_spacing_enabled");
        columns.add("aod_clock_spacing_enabled");
        columns.add("status_bar_clock_spacing_enabled");
        columns.add("control_center_clock_spacing_enabled");
        columns.add("hidden_launcher_apps");
        columns.add("control_center_clock_date_up_distance");
        columns.add("split_network_card");
        columns.add("white_active_opacity");
        columns.add("circle_small_tiles");
        columns.add("outside_small_tile_labels");
        columns.add("combined_notification_width");
        columns.add("network_card_fold_mode");
        columns.add("fix_media_swipe");
        columns.add("earphone_noise_control");
        columns.add("heymelody_noise_control");
        columns.add("notification_swipe_segments");
        columns.add("network_split_style");
        columns.add("optimize_2x1_text");
        columns.add("animated_mute_slash");
        columns.add("control_center_wifi_label");
        columns.add("light_tile_background_opacity");
        columns.add("notification_light_background");
        columns.add("notification_light_background_light_enabled");
        columns.add("notification_light_background_dark_enabled");
        columns.add("notification_light_background_opacity");
        columns.add("notification_light_background_opacity_light");
        columns.add("notification_light_background_opacity_dark");
        columns.add("notification_background_color");
        columns.add("notification_background_saturation");
        columns.add("notification_custom_corners");
        columns.add("notification_corner_percent");
        columns.add("notification_read_animation_layer_fix");
        columns.add("control_center_tile_corners");
        columns.add("control_center_tile_corner_percent");
        columns.add("tile_background_color");
        columns.add("tile_background_saturation");
        columns.add("control_center_button_background");
        columns.add("control_center_buttons_up");
        columns.add("control_center_buttons_up_distance");
        columns.add("native_notification_pull_expansion");
        columns.add("disable_google_notification_suggestions");
        columns.add("folder_restore_close_animation_target");
        columns.add("edit_app_icon_name");
        columns.add("system_application_icon_pack");
        columns.add("lock_widget_startup_fix");
        columns.add("block_lockscreen_long_press_edit");
        columns.add("hide_lockscreen_notification_carrier");
        columns.add("launcher_hide_app_menu");
        columns.add("launcher_spread_hidden_apps");
        columns.add("recents_corner_radius_enabled");
        columns.add("recents_corner_radius_dp");
        columns.add("recents_scroll_tap_interrupt");
        columns.add("coloros_control_center_contour");
        columns.add("back_gesture_remove_smart");
        columns.add("back_gesture_block_ime");
        columns.add("back_gesture_width_enabled");
        columns.add("back_gesture_width_dp");
        columns.add("mback_system_long_press_timeout");
        columns.add("gesture_bar_width_enabled");
        columns.add("gesture_bar_width_dp");
        columns.add("mback_missing_assistant_home");
        columns.add("coloros_notification_contour");
        columns.add("coloros_control_center_style");
        columns.add("coloros_control_center_active_color");
        columns.add("tile_foreground_brightness_enabled");
        columns.add("tile_foreground_brightness");
        columns.add("photo_preview_system_rotation");
        columns.add("store_empty_home");
        columns.add("store_hide_mine_subscribe_wish");
        columns.add("store_hide_mine_campaign_quick_app");
        columns.add("store_hide_mine_phone_clear");
        columns.add("store_hide_mine_recommendations");
        columns.add("store_hide_detail_recommendations");
        columns.add("store_hide_download_page_recommendations");
        columns.add("store_hide_update_page_recommendations");
        columns.add("store_clean_search");
        columns.add("store_hide_you_may_like");
        columns.add("store_hide_download_recommendations");
        columns.add("store_hide_star_apps");
        columns.add("store_hide_high_rated");
        columns.add("store_hide_everyone_watching");
        columns.add("dark_system_app_black_background");
        columns.add("wireless_debug_theme_fix");
        columns.add("fix_zygote_restart_unlock");
        columns.add("fingerprint_success_haptic");
        columns.add("remove_fingerprint_animation");
        columns.add("dark_app_whitelist_mode");
        columns.add("settings_home_force_google");
        columns.add("fix_icon_pack_preview");
        columns.add("launcher_icon_contour");
        columns.add("launcher_folder_menu_alignment");
        columns.add("launcher_widget_contour");
        columns.add("launcher_menu_contour");
        columns.add("back_gesture_arrow");
        columns.add("back_gesture_dark_background");
        columns.add("back_gesture_dark_opacity");
        columns.add("separate_shade_bidirectional_swipe");
        columns.add("qs_blur_scale_enabled");
        columns.add("qs_blur_scale");
        columns.add("launcher_icon_label_gap_enabled");
        columns.add("launcher_icon_label_gap_dp");
        // The cursor's columns are fixed here, and it receives exactly one row at the end.
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        // Booleans are sent as 1 or 0, and ints are sent as stored or clamped. Some columns are
        // not read under their own name: white_active_tiles, for example, is 1 whenever
        // ModuleSettings.controlCenterStyle is nonzero.
        List<Object> values = new java.util.ArrayList<>(Arrays.asList(
                prefs.getBoolean("operation_area_scale", false) ? 1 : 0,
                prefs.getBoolean("light_tile_background", false) ? 1 : 0,
                prefs.getBoolean("dark_mode_background_darken", false) ? 1 : 0,
                ModuleSettings.controlCenterStyle(prefs) != 0 ? 1 : 0,
                prefs.getBoolean("network_tile_dark_spinner_fix", false) ? 1 : 0,
                prefs.getBoolean("wider_heads_up_notifications", false) ? 1 : 0,
                prefs.getBoolean("qs_blur_radius_enabled", false) ? 1 : 0,
                prefs.getInt("qs_blur_radius", 15),
                prefs.getBoolean("wallpaper_startup_dim_fix", false) ? 1 : 0,
                prefs.getBoolean("hide_gboard_enabled", false) ? 1 : 0,
                prefs.getBoolean("recents_swipe_up_kill_enabled", false) ? 1 : 0,
                prefs.getBoolean("recents_hide_not_running_enabled", false) ? 1 : 0,
                prefs.getBoolean("stacked_recents_enabled", false) ? 1 : 0,
                prefs.getBoolean("folder_horizontal_paging", false) ? 1 : 0,
                prefs.getBoolean("folder_vertical_center", false) ? 1 : 0,
                prefs.getBoolean("folder_restore_background_color", false) ? 1 : 0,
                prefs.getBoolean("folder_custom_radius_enabled", false) ? 1 : 0,
                prefs.getInt("folder_corner_radius_dp", 12),
                prefs.getBoolean("original_third_party_notification_icons", false) ? 1 : 0,
                prefs.getBoolean("monochrome_notification_actions", false) ? 1 : 0,
                prefs.getBoolean("merge_dual_sim_signal", false) ? 1 : 0,
                prefs.getBoolean("separate_network_type", false) ? 1 : 0,
                prefs.getBoolean("hide_disabled_apps_enabled", false) ? 1 : 0,
                prefs.getBoolean("hide_control_center_lunar_date", false) ? 1 : 0,
                prefs.getBoolean("block_store_splash_ads", false) ? 1 : 0,
                prefs.getBoolean("block_weather_recommendations", false) ? 1 : 0,
                prefs.getBoolean("slider_active_top_corners", false) ? 1 : 0,
                prefs.getBoolean("store_hide_featured", false) ? 1 : 0,
                prefs.getBoolean("store_hide_games", false) ? 1 : 0,
                prefs.getBoolean("store_hide_popular", false) ? 1 : 0,
                prefs.getBoolean("store_hide_community", false) ? 1 : 0,
                prefs.getBoolean("store_hide_daily", false) ? 1 : 0,
                prefs.getBoolean("block_weather_ads", false) ? 1 : 0,
                prefs.getBoolean("weather_dark_background", false) ? 1 : 0,
                prefs.getBoolean("store_hide_search_hot", false) ? 1 : 0,
                prefs.getBoolean("store_empty_application_page", false) ? 1 : 0,
                prefs.getBoolean("installer_skip_warnings", false) ? 1 : 0,
                prefs.getBoolean("store_detail_hide_same_model", false) ? 1 : 0,
                prefs.getBoolean("store_detail_hide_topics", false) ? 1 : 0,
                prefs.getBoolean("store_hide_search_recommendations", false) ? 1 : 0,
                prefs.getBoolean("store_detail_hide_reviews", false) ? 1 : 0,
                prefs.getBoolean("combined_control_center_pull_animation", false) ? 1 : 0,
                prefs.getBoolean("limit_aod_movement", false) ? 1 : 0,
                prefs.getBoolean("combined_control_center_collapse_fix", false) ? 1 : 0,
                prefs.getInt("volume_first_four_steps", 0),
                prefs.getBoolean("restore_combined_collapsed_card_height", false) ? 1 : 0,
                prefs.getBoolean("control_center_translation_origin_fix", false) ? 1 : 0,
                prefs.getBoolean("combined_empty_shade_keep_open", false) ? 1 : 0,
                prefs.getBoolean("combined_filter_button_settings", false) ? 1 : 0,
                prefs.getBoolean("home_icon_minimum_size", false) ? 1 : 0,
                ModuleSettings.homeIconMinimumSizeScale(prefs.getInt("home_icon_minimum_size_scale", 80))));
        values.add(prefs.getBoolean("status_bar_wifi_activity", false) ? 1 : 0);
        values.add(prefs.getBoolean("status_bar_wifi_version", false) ? 1 : 0);
        // The stored style is passed through StatusBarIconStyle.clamp before it is sent.
        values.add(StatusBarIconStyle.clamp(prefs.getInt("status_bar_icon_style", 0)));
        // The network icon order column is derived from the legacy mobile-left-of-wifi switch.
        values.add(prefs.getBoolean("mobile_signal_left_of_wifi", false) ? 2 : 0);
        values.add(prefs.getBoolean("combined_collapsed_tile_row", false) ? 1 : 0);
        values.add(prefs.getBoolean("combined_secondary_expansion_fix", false) ? 1 : 0);
        values.add(prefs.getBoolean("add_panel_names", false) ? 1 : 0);
        for (String[] folder : ModuleSettings.MEDIA_FOLDERS) {
            values.add(prefs.getBoolean(folder[1], false) ? 1 : 0);
        }
        // Same pairing as the MEDIA_FOLDERS loop: each key in HIDE_STATUS_ICON_KEYS is both a
        // column name and the preference read for it, in array order.
        for (String key : ModuleSettings.HIDE_STATUS_ICON_KEYS) {
            values.add(prefs.getBoolean(key, false) ? 1 : 0);
        }
        values.add(prefs.getInt("lock_clock_font", 0));
        values.add(prefs.getInt("aod_clock_font", 0));
        values.add(prefs.getInt("status_bar_clock_font", 0));
        values.add(prefs.getBoolean("status_bar_lyric_avoid", false) ? 1 : 0);
        values.add(prefs.getBoolean("hide_status_bar_lyric_icon", false) ? 1 : 0);
        values.add(prefs.getBoolean("ticker_lyric_avoid_enabled", false) ? 1 : 0);
        // Clamped to 0..2, so a stored 5 is sent as 2 and -1 as 0.
        values.add(Math.max(0,
                Math.min(2, prefs.getInt("ticker_display_mode", 0))));
        values.add(prefs.getBoolean("ticker_left_of_cutout", false) ? 1 : 0);
        // The same clamp pattern with range 0..3 applies to the charging info mode that call()
        // compares against 3.
        values.add(Math.max(0,
                Math.min(3, prefs.getInt(
                        "status_bar_charging_info", 0))));
        values.add(prefs.getInt("control_center_clock_font", 0));
        values.add(prefs.getBoolean("lock_clock_monospace", false) ? 1 : 0);
        values.add(prefs.getBoolean("aod_clock_monospace", false) ? 1 : 0);
        values.add(prefs.getBoolean("status_bar_clock_monospace", false) ? 1 : 0);
        values.add(prefs.getBoolean("control_center_clock_monospace", false) ? 1 : 0);
        values.add(prefs.getInt("status_bar_clock_weight", 0));
        values.add(prefs.getInt("control_center_clock_weight", 0));
        values.add(prefs.getBoolean("control_center_date_time_single_line", false) ? 1 : 0);
        // Default 16, clamped to 10..24; a stored 30, for example, is sent as 24.
        values.add(Math.max(10, Math.min(24, prefs.getInt(
                "control_center_date_time_single_line_size",
                16))));
        values.add(prefs.getBoolean("control_center_clock_date_up", false) ? 1 : 0);
        values.add(prefs.getInt("clock_font_weight", 0));
        values.add(prefs.getInt("lock_clock_spacing", 0));
        values.add(prefs.getInt("aod_clock_spacing", 0));
        values.add(prefs.getInt("status_bar_clock_spacing", 0));
        values.add(prefs.getInt("control_center_clock_spacing", 0));
        values.add(prefs.getBoolean("lock_clock_spacing_enabled", false) ? 1 : 0);
        values.add(prefs.getBoolean("aod_clock_spacing_enabled", false) ? 1 : 0);
        values.add(prefs.getBoolean("status_bar_clock_spacing_enabled", false) ? 1 : 0);
        values.add(prefs.getBoolean("control_center_clock_spacing_enabled", false) ? 1 : 0);
        // Mirrors call()'s working set: the stored set joined with newlines while migration is
        // pending, otherwise an empty string. The join follows the set's iteration order, not the
        // saved order string.
        values.add(ModuleSettings.hasPendingLegacyHiddenAppsMigration(prefs)
                ? String.join("\n", prefs.getStringSet("hidden_launcher_apps",
                Collections.<String>emptySet())) : "");
        // Default 8, clamped to 0..40.
        values.add(Math.max(0, Math.min(40, prefs.getInt(
                "control_center_clock_date_up_distance",
                8))));
        // split_network_card is 1 for any nonzero networkSplitStyle, while the network_split_style
        // column further down carries the style value itself.
        values.add(ModuleSettings.networkSplitStyle(prefs) != 0 ? 1 : 0);
        // white_active_opacity is always 90; no preference is read for it.
        values.add(90);
        values.add(prefs.getBoolean("circle_small_tiles", false) ? 1 : 0);
        values.add(prefs.getBoolean("outside_small_tile_labels", false) ? 1 : 0);
        values.add(prefs.getBoolean("combined_notification_width", false) ? 1 : 0);
        // Sent as computed by ModuleSettings.networkCardFoldMode from the whole preference set
        // rather than from a single key.
        values.add(ModuleSettings.networkCardFoldMode(prefs));
        values.add(prefs.getBoolean("fix_media_swipe", false) ? 1 : 0);
        values.add(prefs.getBoolean("earphone_noise_control", false) ? 1 : 0);
        values.add(prefs.getBoolean("heymelody_noise_control", false) ? 1 : 0);
        values.add(prefs.getBoolean("notification_swipe_segments", false) ? 1 : 0);
        values.add(ModuleSettings.networkSplitStyle(prefs));
        values.add(prefs.getBoolean("optimize_2x1_text", false) ? 1 : 0);
        values.add(prefs.getBoolean("animated_mute_slash", false) ? 1 : 0);
        values.add(prefs.getBoolean("control_center_wifi_label", false) ? 1 : 0);
        // Default 12, clamped to 0..40.
        values.add(Math.max(0, Math.min(40, prefs.getInt("light_tile_background_opacity", 12))));
        values.add(prefs.getBoolean("notification_light_background", false) ? 1 : 0);
        values.add(prefs.getBoolean("notification_light_background_light_enabled", false) ? 1 : 0);
        values.add(prefs.getBoolean("notification_light_background_dark_enabled", false) ? 1 : 0);
        values.add(Math.max(0, Math.min(40, prefs.getInt("notification_light_background_opacity", 12))));
        // The light and dark variants go through NotificationBackgroundOpacity.clamp with defaults
        // 72 and 12, while the plain opacity above uses a fixed 0..40 clamp.
        values.add(NotificationBackgroundOpacity.clamp(prefs.getInt("notification_light_background_opacity_light", 72)));
        values.add(NotificationBackgroundOpacity.clamp(prefs.getInt("notification_light_background_opacity_dark", 12)));
        values.add(prefs.getBoolean("notification_background_color", false) ? 1 : 0);
        // Default 50, clamped to 0..100; the tile saturation below uses the same range.
        values.add(Math.max(0, Math.min(100, prefs.getInt("notification_background_saturation", 50))));
        values.add(prefs.getBoolean("notification_custom_corners", false) ? 1 : 0);
        // Default 30, clamped to 10..50; the tile corner percent below uses the same range.
        values.add(Math.max(10, Math.min(50, prefs.getInt("notification_corner_percent", 30))));
        values.add(prefs.getBoolean("notification_read_animation_layer_fix", false) ? 1 : 0);
        values.add(prefs.getBoolean("control_center_tile_corners", false) ? 1 : 0);
        values.add(Math.max(10, Math.min(50, prefs.getInt("control_center_tile_corner_percent", 30))));
        values.add(prefs.getBoolean("tile_background_color", false) ? 1 : 0);
        values.add(Math.max(0, Math.min(100, prefs.getInt("tile_background_saturation", 50))));
        values.add(prefs.getBoolean("control_center_button_background", false) ? 1 : 0);
        values.add(prefs.getBoolean("control_center_buttons_up", false) ? 1 : 0);
        // Default 8, clamped to 0..40 like the date-up distance.
        values.add(Math.max(0, Math.min(40, prefs.getInt("control_center_buttons_up_distance", 8))));
        values.add(prefs.getBoolean("native_notification_pull_expansion", false) ? 1 : 0);
        values.add(prefs.getBoolean("disable_google_notification_suggestions", false) ? 1 : 0);
        values.add(prefs.getBoolean("folder_restore_close_animation_target", false) ? 1 : 0);
        values.add(prefs.getBoolean("edit_app_icon_name", false) ? 1 : 0);
        values.add(prefs.getBoolean("system_application_icon_pack", false) ? 1 : 0);
        values.add(prefs.getBoolean("lock_widget_startup_fix", false) ? 1 : 0);
        values.add(prefs.getBoolean("block_lockscreen_long_press_edit", false) ? 1 : 0);
        values.add(prefs.getBoolean("hide_lockscreen_notification_carrier", false) ? 1 : 0);
        values.add(prefs.getBoolean("launcher_hide_app_menu", false) ? 1 : 0);
        values.add(prefs.getBoolean("launcher_spread_hidden_apps", false) ? 1 : 0);
        values.add(prefs.getBoolean("recents_corner_radius_enabled", false) ? 1 : 0);
        // The recents radius comes from RecentsCornerSettings, which also receives the context,
        // rather than from a direct preference read.
        values.add(RecentsCornerSettings.radiusDp(getContext(), prefs));
        values.add(prefs.getBoolean("recents_scroll_tap_interrupt", false) ? 1 : 0);
        values.add(prefs.getBoolean("coloros_control_center_contour", false) ? 1 : 0);
        values.add(prefs.getBoolean("back_gesture_remove_smart", false) ? 1 : 0);
        values.add(prefs.getBoolean("back_gesture_block_ime", false) ? 1 : 0);
        values.add(prefs.getBoolean("back_gesture_width_enabled", false) ? 1 : 0);
        // The width is capped by the stored back_gesture_width_max_dp (default 64) and floored at
        // 0; a width of 80 with the default cap is sent as 64, and a cap stored below 0 yields 0.
        values.add(Math.max(0,
                Math.min(prefs.getInt("back_gesture_width_max_dp", 64),
                        prefs.getInt("back_gesture_width_dp", 32))));
        values.add(prefs.getBoolean("mback_system_long_press_timeout", false) ? 1 : 0);
        values.add(prefs.getBoolean("gesture_bar_width_enabled", false) ? 1 : 0);
        // The stored width, default 100, is passed through ModuleSettings.gestureBarWidth before
        // it is sent.
        values.add(ModuleSettings.gestureBarWidth(prefs.getInt("gesture_bar_width_dp", 100)));
        values.add(prefs.getBoolean("mback_missing_assistant_home", false) ? 1 : 0);
        values.add(prefs.getBoolean("coloros_notification_contour", false) ? 1 : 0);
        // The full style value is sent here, the same value that white_active_tiles reduces to 1
        // or 0.
        values.add(ModuleSettings.controlCenterStyle(prefs));
        // Read with a fixed negative default and sent unchanged, without clamping.
        values.add(prefs.getInt("coloros_control_center_active_color", -2132348161));
        values.add(prefs.getBoolean("tile_foreground_brightness_enabled", false) ? 1 : 0);
        // The stored brightness, default 70, is passed through
        // ModuleSettings.tileForegroundBrightness.
        values.add(ModuleSettings.tileForegroundBrightness(prefs.getInt("tile_foreground_brightness", 70)));
        values.add(prefs.getBoolean("photo_preview_system_rotation", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_empty_home", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_mine_subscribe_wish", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_mine_campaign_quick_app", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_mine_phone_clear", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_mine_recommendations", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_detail_recommendations", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_download_page_recommendations", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_update_page_recommendations", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_clean_search", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_you_may_like", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_download_recommendations", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_star_apps", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_high_rated", false) ? 1 : 0);
        values.add(prefs.getBoolean("store_hide_everyone_watching", false) ? 1 : 0);
        values.add(prefs.getBoolean("dark_system_app_black_background", false) ? 1 : 0);
        values.add(prefs.getBoolean("wireless_debug_theme_fix", false) ? 1 : 0);
        values.add(prefs.getBoolean("fix_zygote_restart_unlock", false) ? 1 : 0);
        values.add(prefs.getBoolean("fingerprint_success_haptic", false) ? 1 : 0);
        values.add(prefs.getBoolean("remove_fingerprint_animation", false) ? 1 : 0);
        values.add(prefs.getBoolean("dark_app_whitelist_mode", false) ? 1 : 0);
        values.add(prefs.getBoolean("settings_home_force_google", false) ? 1 : 0);
        values.add(prefs.getBoolean("fix_icon_pack_preview", false) ? 1 : 0);
        values.add(prefs.getBoolean("launcher_icon_contour", false) ? 1 : 0);
        values.add(prefs.getBoolean("launcher_folder_menu_alignment", false) ? 1 : 0);
        values.add(prefs.getBoolean("launcher_widget_contour", false) ? 1 : 0);
        values.add(prefs.getBoolean("launcher_menu_contour", false) ? 1 : 0);
        values.add(prefs.getBoolean("back_gesture_arrow", false) ? 1 : 0);
        values.add(prefs.getBoolean("back_gesture_dark_background", false) ? 1 : 0);
        // The stored opacity, default 75, is passed through ModuleSettings.backGestureDarkOpacity.
        values.add(ModuleSettings.backGestureDarkOpacity(prefs.getInt(
                "back_gesture_dark_opacity",
                75)));
        values.add(prefs.getBoolean("separate_shade_bidirectional_swipe",
                false) ? 1 : 0);
        values.add(prefs.getBoolean("qs_blur_scale_enabled", false) ? 1 : 0);
        // Sent as stored with default 50, with no clamp, unlike most numeric columns.
        values.add(prefs.getInt("qs_blur_scale", 50));
        values.add(prefs.getBoolean("launcher_icon_label_gap_enabled", false) ? 1 : 0);
        // The stored gap, default 2, is passed through ModuleSettings.launcherIconLabelGapDp.
        values.add(ModuleSettings.launcherIconLabelGapDp(
                prefs.getInt("launcher_icon_label_gap_dp",
                        2)));
        // addRow with an Iterable checks the value count against the column count and throws
        // IllegalArgumentException when they differ, so any column added without its value fails
        // every query.
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same single-item type for every uri, consistent with query returning one
        // row.
        return "vnd.android.cursor.item/vnd.flymemod.settings";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, update and delete all throw UnsupportedOperationException, so settings change
        // only through the hidden-app methods in call().
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
