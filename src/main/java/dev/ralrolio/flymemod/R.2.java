package dev.ralrolio.flymemod;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_background = 2131034193;

        private color() {}
    }

    public static final class drawable {
        public static int home_device_avatar_fallback = 2131165271;
        public static int home_device_balloon_body = 2131165272;
        public static int home_device_balloon_highlight = 2131165273;
        public static int home_device_flyme_logo = 2131165274;
        public static int ic_coloros_category_backup = 2131165281;
        public static int ic_coloros_category_blocklist = 2131165282;
        public static int ic_coloros_category_community = 2131165283;
        public static int ic_coloros_category_grid_view = 2131165284;
        public static int ic_coloros_category_hide = 2131165285;
        public static int ic_coloros_category_lock = 2131165286;
        public static int ic_coloros_category_settings = 2131165287;
        public static int ic_coloros_category_translate = 2131165288;
        public static int ic_coloros_category_tune = 2131165289;
        public static int ic_control_bluetooth = 2131165290;
        public static int ic_control_mobile = 2131165291;
        public static int ic_control_wifi = 2131165292;
        public static int ic_flyme_home_apps = 2131165293;
        public static int ic_flyme_home_cleaner = 2131165294;
        public static int ic_flyme_home_disabled = 2131165295;
        public static int ic_flyme_home_fonts = 2131165296;
        public static int ic_flyme_home_gestures = 2131165297;
        public static int ic_flyme_home_install = 2131165298;
        public static int ic_flyme_home_notifications = 2131165299;
        public static int ic_flyme_home_security = 2131165300;
        public static int ic_flyme_home_storage = 2131165301;
        public static int ic_flyme_home_wireless = 2131165302;
        public static int ic_google_service_tile = 2131165303;
        public static int ic_home_controls_tile = 2131165304;
        public static int ic_launcher_background = 2131165305;
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_network_sim = 2131165307;
        public static int ic_network_sim_1 = 2131165308;
        public static int ic_network_sim_2 = 2131165309;
        public static int recents_clear_all_contour = 2131165323;

        private drawable() {}
    }

    public static final class id {
        public static int home_device_balloon_body = 2131230826;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_management_action_failed = 2131558430;
        public static int app_management_disable = 2131558431;
        public static int app_management_error = 2131558432;
        public static int app_management_exit_error = 2131558433;
        public static int app_management_invalid_list = 2131558434;
        public static int app_management_no_success = 2131558435;
        public static int app_management_progress = 2131558436;
        public static int app_management_read_disabled_failed = 2131558437;
        public static int app_management_read_system_failed = 2131558438;
        public static int app_management_refresh_failed = 2131558439;
        public static int app_management_restore = 2131558440;
        public static int app_management_select_system = 2131558441;
        public static int app_management_success = 2131558442;
        public static int app_management_system_apps = 2131558443;
        public static int app_management_uninstall = 2131558444;
        public static int app_name = 2131558445;
        public static int flyme_app_description_account = 2131558458;
        public static int flyme_app_description_activation = 2131558459;
        public static int flyme_app_description_aicy_engine = 2131558460;
        public static int flyme_app_description_alive_wallpaper = 2131558461;
        public static int flyme_app_description_appearance_editor = 2131558462;
        public static int flyme_app_description_battery = 2131558463;
        public static int flyme_app_description_call_settings = 2131558464;
        public static int flyme_app_description_camera = 2131558465;
        public static int flyme_app_description_clock = 2131558466;
        public static int flyme_app_description_cloud_sync = 2131558467;
        public static int flyme_app_description_communication_diagnostics = 2131558468;
        public static int flyme_app_description_connectivity = 2131558469;
        public static int flyme_app_description_dialer = 2131558470;
        public static int flyme_app_description_documents = 2131558471;
        public static int flyme_app_description_downloads_ui = 2131558472;
        public static int flyme_app_description_earphones = 2131558473;
        public static int flyme_app_description_experience_statistics = 2131558474;
        public static int flyme_app_description_factory_tests = 2131558475;
        public static int flyme_app_description_file_manager = 2131558476;
        public static int flyme_app_description_find_device = 2131558477;
        public static int flyme_app_description_flyme_pay = 2131558478;
        public static int flyme_app_description_gallery = 2131558479;
        public static int flyme_app_description_hardware_sharing = 2131558480;
        public static int flyme_app_description_image_processing = 2131558481;
        public static int flyme_app_description_incall = 2131558482;
        public static int flyme_app_description_installer = 2131558483;
        public static int flyme_app_description_launcher = 2131558484;
        public static int flyme_app_description_messages = 2131558485;
        public static int flyme_app_description_network_diagnostics = 2131558486;
        public static int flyme_app_description_network_location = 2131558487;
        public static int flyme_app_description_number_identification = 2131558488;
        public static int flyme_app_description_performance_diagnostics = 2131558489;
        public static int flyme_app_description_phone_manager = 2131558490;
        public static int flyme_app_description_power_saving_launcher = 2131558491;
        public static int flyme_app_description_privacy = 2131558492;
        public static int flyme_app_description_remote_assistance = 2131558493;
        public static int flyme_app_description_safebox = 2131558494;
        public static int flyme_app_description_sar = 2131558495;
        public static int flyme_app_description_screenshot = 2131558496;
        public static int flyme_app_description_search = 2131558497;
        public static int flyme_app_description_secure_service = 2131558498;
        public static int flyme_app_description_settings = 2131558499;
        public static int flyme_app_description_setup = 2131558500;
        public static int flyme_app_description_share = 2131558501;
        public static int flyme_app_description_shared_components = 2131558502;
        public static int flyme_app_description_smart_card = 2131558503;
        public static int flyme_app_description_sms_protection = 2131558504;
        public static int flyme_app_description_system_ui = 2131558505;
        public static int flyme_app_description_system_ui_tools = 2131558506;
        public static int flyme_app_description_telecom_statistics = 2131558507;
        public static int flyme_app_description_telephony = 2131558508;
        public static int flyme_app_description_wallpaper_settings = 2131558509;
        public static int flyme_app_description_word_wallpaper = 2131558510;
        public static int google_service_bridge_unavailable = 2131558511;
        public static int google_service_disabled = 2131558512;
        public static int google_service_disabling = 2131558513;
        public static int google_service_enabled = 2131558514;
        public static int google_service_enabling = 2131558515;
        public static int google_service_locked = 2131558516;
        public static int google_service_not_installed = 2131558517;
        public static int google_service_pending = 2131558518;
        public static int google_service_tile = 2131558519;
        public static int google_service_write_failed = 2131558520;
        public static int hidden_notifications_action_failed = 2131558521;
        public static int hidden_notifications_channel = 2131558522;
        public static int hidden_notifications_connect_failed = 2131558523;
        public static int hidden_notifications_connecting = 2131558524;
        public static int hidden_notifications_content_unrecorded = 2131558525;
        public static int hidden_notifications_fallback_charge_status = 2131558526;
        public static int hidden_notifications_fallback_developer = 2131558527;
        public static int hidden_notifications_fallback_dnd = 2131558528;
        public static int hidden_notifications_fallback_flashlight = 2131558529;
        public static int hidden_notifications_fallback_overlay_generic = 2131558530;
        public static int hidden_notifications_fallback_vpn = 2131558531;
        public static int hidden_notifications_fallback_xposed_running = 2131558532;
        public static int hidden_notifications_fallback_xposed_updated = 2131558533;
        public static int hidden_notifications_hidden = 2131558534;
        public static int hidden_notifications_hide = 2131558535;
        public static int hidden_notifications_history = 2131558536;
        public static int hidden_notifications_no_hidden = 2131558537;
        public static int hidden_notifications_no_visible = 2131558538;
        public static int hidden_notifications_permission = 2131558539;
        public static int hidden_notifications_permission_hint = 2131558540;
        public static int hidden_notifications_processing = 2131558541;
        public static int hidden_notifications_read_failed = 2131558542;
        public static int hidden_notifications_reader_missing = 2131558543;
        public static int hidden_notifications_refresh = 2131558544;
        public static int hidden_notifications_restore = 2131558545;
        public static int hidden_notifications_settings_failed = 2131558546;
        public static int hidden_notifications_state_hidden = 2131558547;
        public static int hidden_notifications_state_visible = 2131558548;
        public static int hidden_notifications_unknown_channel = 2131558549;
        public static int hidden_notifications_visible = 2131558550;
        public static int network_tile_bluetooth = 2131558554;
        public static int network_tile_mobile = 2131558555;
        public static int network_tile_sim = 2131558556;
        public static int network_tile_wifi = 2131558557;
        public static int system_app_recommendation_keep = 2131558569;
        public static int system_app_recommendation_possible = 2131558570;
        public static int ui_app_info = 2131558575;
        public static int ui_back = 2131558576;
        public static int ui_cannot_open_app_settings = 2131558577;
        public static int ui_category_disabled = 2131558578;
        public static int ui_category_hidden_notifications = 2131558579;
        public static int ui_category_system_fonts = 2131558580;
        public static int ui_disabled_apps = 2131558581;
        public static int ui_disabled_apps_add_hint = 2131558582;
        public static int ui_disabled_apps_add_title = 2131558583;
        public static int ui_disabled_apps_continue = 2131558584;
        public static int ui_disabled_apps_export_hint = 2131558585;
        public static int ui_disabled_apps_export_title = 2131558586;
        public static int ui_disabled_settings = 2131558587;
        public static int ui_disabled_state = 2131558588;
        public static int ui_export_failed = 2131558589;
        public static int ui_exported = 2131558590;
        public static int ui_font_all_apps = 2131558591;
        public static int ui_font_cascadia = 2131558592;
        public static int ui_font_custom = 2131558593;
        public static int ui_font_default = 2131558594;
        public static int ui_font_emoji_apple = 2131558595;
        public static int ui_font_emoji_downloading = 2131558596;
        public static int ui_font_emoji_joypixels = 2131558597;
        public static int ui_font_emoji_noto_3d = 2131558598;
        public static int ui_font_emoji_ready = 2131558599;
        public static int ui_font_emoji_samsung = 2131558600;
        public static int ui_font_emoji_twitter = 2131558601;
        public static int ui_font_fira = 2131558602;
        public static int ui_font_hide_system = 2131558603;
        public static int ui_font_import_failed = 2131558604;
        public static int ui_font_importing = 2131558605;
        public static int ui_font_jetbrains = 2131558606;
        public static int ui_font_maple = 2131558607;
        public static int ui_font_mount_failed = 2131558608;
        public static int ui_font_not_color_emoji = 2131558609;
        public static int ui_font_not_monospace = 2131558610;
        public static int ui_font_restart_failed = 2131558611;
        public static int ui_font_restart_preparing = 2131558612;
        public static int ui_font_show_system = 2131558613;
        public static int ui_hide_in_app_management = 2131558614;
        public static int ui_home_controls_no_app = 2131558615;
        public static int ui_home_controls_tile = 2131558616;
        public static int ui_loading = 2131558617;
        public static int ui_module_home_controls_tile = 2131558618;
        public static int ui_module_home_controls_tile_hint = 2131558619;
        public static int ui_no_apps = 2131558620;
        public static int ui_no_apps_to_export = 2131558621;
        public static int ui_no_disabled_apps = 2131558622;
        public static int ui_system_font_emoji = 2131558623;
        public static int ui_system_font_latin = 2131558624;
        public static int ui_system_font_mono = 2131558625;
        public static int ui_system_font_mount_apps = 2131558626;
        public static int ui_system_font_mount_enabled = 2131558627;
        public static int ui_system_font_zh = 2131558628;
        public static int ui_system_font_zygote_hint = 2131558629;
        public static int ui_user_uninstalled = 2131558630;
        public static int xposed_description = 2131558631;

        private string() {}
    }

    public static final class style {
        public static int Theme_FlymeMod = 2131624204;

        private style() {}
    }
}
