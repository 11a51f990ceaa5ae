/*
 * Looks up a localized description string resource for a fixed set of preinstalled system
 * packages. The table is a single immutable map keyed by exact package name, and find is the only
 * way in. Callers get back a resource id, not text, so they must resolve it against a Context
 * themselves. A null result means the package has no entry.
 */
package dev.ralrolio.flymemod

/**
 * Kotlin object: one shared instance whose map is created on first access and never changed
 * afterwards, so every caller sees the same entries.
 */
object SystemAppDescriptions {
    /**
     * Keys must match a package name exactly, including case. Values are Int ids from the
     * generated R class, so each referenced string must exist in the app's resources or the build
     * fails. mapOf keeps the last value when a key repeats, so adding a duplicate package line
     * silently replaces the earlier entry instead of failing. Entries are listed alphabetically by
     * package name only to aid reading; lookup does not depend on that order.
     */
    private val descriptions = mapOf(
        "com.activate.activatephone" to R.string.flyme_app_description_activation,
        "com.android.alarmclock" to R.string.flyme_app_description_clock,
        "com.android.dialer" to R.string.flyme_app_description_dialer,
        "com.android.documentsui" to R.string.flyme_app_description_documents,
        "com.android.incallui" to R.string.flyme_app_description_incall,
        "com.android.mms" to R.string.flyme_app_description_messages,
        "com.android.packageinstaller" to R.string.flyme_app_description_installer,
        "com.android.phone" to R.string.flyme_app_description_telephony,
        "com.android.providers.downloads.ui" to R.string.flyme_app_description_downloads_ui,
        "com.android.settings" to R.string.flyme_app_description_settings,
        "com.android.systemui" to R.string.flyme_app_description_system_ui,
        "com.flyme.alivewallpaper" to R.string.flyme_app_description_alive_wallpaper,
        "com.flyme.netadmin" to R.string.flyme_app_description_network_diagnostics,
        "com.flyme.safebox" to R.string.flyme_app_description_safebox,
        "com.flyme.secureservice" to R.string.flyme_app_description_secure_service,
        "com.flyme.smartcard" to R.string.flyme_app_description_smart_card,
        "com.flyme.systemuieditor" to R.string.flyme_app_description_appearance_editor,
        "com.flyme.systemuiex" to R.string.flyme_app_description_screenshot,
        "com.flyme.systemuitools" to R.string.flyme_app_description_system_ui_tools,
        "com.flyme.telecom.usagedata.service" to R.string.flyme_app_description_telecom_statistics,
        "com.flyme.virtualdevice" to R.string.flyme_app_description_hardware_sharing,
        "com.flyme.wordwallpaper.stroke" to R.string.flyme_app_description_word_wallpaper,
        "com.meizu.account" to R.string.flyme_app_description_account,
        "com.meizu.alphame" to R.string.flyme_app_description_aicy_engine,
        "com.meizu.battery" to R.string.flyme_app_description_battery,
        "com.meizu.callsetting" to R.string.flyme_app_description_call_settings,
        "com.meizu.commdiagnostic" to R.string.flyme_app_description_communication_diagnostics,
        "com.meizu.connectivitysettings" to R.string.flyme_app_description_connectivity,
        "com.meizu.dataservice" to R.string.flyme_app_description_experience_statistics,
        "com.meizu.earphone" to R.string.flyme_app_description_earphones,
        "com.meizu.filemanager" to R.string.flyme_app_description_file_manager,
        "com.meizu.flyme.launcher" to R.string.flyme_app_description_launcher,
        "com.meizu.flyme.sdkstage" to R.string.flyme_app_description_shared_components,
        "com.meizu.flyme.service.find" to R.string.flyme_app_description_find_device,
        "com.meizu.location" to R.string.flyme_app_description_network_location,
        "com.meizu.media.camera" to R.string.flyme_app_description_camera,
        "com.meizu.media.gallery" to R.string.flyme_app_description_gallery,
        "com.meizu.media.imageservice" to R.string.flyme_app_description_image_processing,
        "com.meizu.mzbasestationsafe" to R.string.flyme_app_description_sms_protection,
        "com.meizu.mznfcpay" to R.string.flyme_app_description_flyme_pay,
        "com.meizu.mzsyncservice" to R.string.flyme_app_description_cloud_sync,
        "com.meizu.net.search" to R.string.flyme_app_description_search,
        "com.meizu.netcontactservice" to R.string.flyme_app_description_number_identification,
        "com.meizu.perfui" to R.string.flyme_app_description_performance_diagnostics,
        "com.meizu.powersave" to R.string.flyme_app_description_power_saving_launcher,
        "com.meizu.privacy" to R.string.flyme_app_description_privacy,
        "com.meizu.remotecooperation" to R.string.flyme_app_description_remote_assistance,
        "com.meizu.safe" to R.string.flyme_app_description_phone_manager,
        "com.meizu.sar" to R.string.flyme_app_description_sar,
        "com.meizu.setup" to R.string.flyme_app_description_setup,
        "com.meizu.share" to R.string.flyme_app_description_share,
        "com.meizu.test.mzlinetest" to R.string.flyme_app_description_factory_tests,
        "com.meizu.wallpapersetting" to R.string.flyme_app_description_wallpaper_settings
    )

    /**
     * Plain hash lookup with no prefix or wildcard matching: find("com.android.settings") returns
     * the settings description id, while find("com.android.settings.intelligence") or
     * find("COM.ANDROID.SETTINGS") returns null.
     */
    fun find(packageName: String): Int? = descriptions[packageName]
}
