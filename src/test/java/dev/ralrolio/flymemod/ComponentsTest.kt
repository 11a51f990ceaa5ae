/*
 * Runs the app's components through their Android entry points under Robolectric. A quick-settings
 * tile is clicked, the settings provider is queried and called as different uids, a boot broadcast
 * is sent, a notification is hidden and restored through the listener, and the icon provider is
 * looked up. Work that moves to worker threads is awaited by pumping the main looper. Root
 * commands are checked in su.log, inside the device-state folder that DeviceSettingsShadows also
 * uses. SnoozingListener, registered through @Config, adds the snoozing that the listener test
 * needs.
 */
package dev.ralrolio.flymemod

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.service.quicksettings.TileService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowNotificationListenerService

/** Each component, as the manifest declares it, doing its job on input made here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ComponentsTest.SnoozingListener::class])
class ComponentsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** Runs the main looper until [done], for work that hops between it and worker threads. */
    private fun await(done: () -> Boolean) {
        // Polls for up to 20 seconds of wall time. Each round advances the main looper by 50 ms
        // and sleeps 5 ms so worker threads get time; check throws IllegalStateException on
        // timeout.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun tileClickSendsItsBroadcastAndWithoutAnswerTakesItsFallback() {
        // MATCH_DISABLED_COMPONENTS also finds tiles declared disabled, so every declared tile
        // must require the bind permission.
        val tiles = context.packageManager.queryIntentServices(
            Intent(TileService.ACTION_QS_TILE), PackageManager.MATCH_DISABLED_COMPONENTS,
        ).map { it.serviceInfo }
        assertTrue(tiles.all { it.permission == "android.permission.BIND_QUICK_SETTINGS_TILE" })
        val info = tiles.single { it.name == GoogleServiceTileService::class.java.name }
        @Suppress("UNCHECKED_CAST")
        val tile = Robolectric.buildService(Class.forName(info.name) as Class<TileService>).create().get()
        tile.onStartListening()
        // The status query sent on start goes unanswered too; clicks wait until it is done.
        shadowOf(Looper.getMainLooper()).idle()
        tile.onClick()
        // The click's toggle request is the last broadcast sent.
        val sent = shadowOf(context).broadcastIntents.last()
        assertEquals(GoogleServiceTile.ACTION, sent.action)
        assertTrue(sent.getBooleanExtra(GoogleServiceTile.TOGGLE, false))
        // Nothing in SystemUI answers here, so the tile writes the setting itself.
        await { Settings.Global.getInt(context.contentResolver, GoogleServiceTile.SETTING, 0) == 1 }
        // Wi-Fi that airplane mode switched off (3) is off, so the unanswered click turns it on as root.
        val log = File(DeviceSettingsShadows.STATE, "su.log").apply { delete() }
        Settings.Global.putInt(context.contentResolver, Settings.Global.WIFI_ON, 3)
        Robolectric.buildService(NetworkTileService.Wifi::class.java).create().get().onClick()
        await { log.isFile && log.readLines().last() == "svc wifi enable" }
    }

    @Test
    fun settingsProviderAnswersAllowedUidsAndRefusesOthers() {
        // These calls tie uids to package names in the shadow package manager: 10050 for SystemUI
        // and 10060 for the launcher.
        install("com.android.systemui", 10050)
        install("com.meizu.flyme.launcher", 10060)
        val resolver = context.contentResolver
        // ShadowBinder makes the provider see this uid as the caller.
        ShadowBinder.setCallingUid(10050)
        resolver.query(ModuleSettings.URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow("launcher_folder_menu_alignment")))
        }
        val metrics = Bundle().apply { putFloat("folderCellWidthPx", 44f) }
        // SystemUI may read settings but not write the launcher's folder layout; another app may do neither.
        assertThrows(SecurityException::class.java) {
            resolver.call(ModuleSettings.URI, LauncherFolderMetrics.METHOD, null, metrics)
        }
        // No package owns uid 10123, so even a read is refused.
        ShadowBinder.setCallingUid(10123)
        assertThrows(SecurityException::class.java) {
            resolver.query(ModuleSettings.URI, null, null, null, null)
        }
        ShadowBinder.setCallingUid(10060)
        // The launcher's write is stored under LauncherFolderMetrics.PREFIX plus the bundle key,
        // so 44 is read back.
        resolver.call(ModuleSettings.URI, LauncherFolderMetrics.METHOD, null, metrics)
        assertEquals(44f, ModuleSettings.preferences(context)
            .getFloat(LauncherFolderMetrics.PREFIX + "folderCellWidthPx", 0f))
    }

    private fun install(name: String, uid: Int) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.uid = uid }
        },
    )

    @Test
    fun bootReceiversRunTheirResume() {
        val log = File(System.getenv("FLYMEMOD_DEVICE_STATE") ?: "target/device-state", "su.log")
        // Only text appended after this offset counts, since the log may already hold lines from
        // other tests.
        val start = log.length()
        // Sets the flags this test expects the boot receivers to act on: the monet flag in
        // device-protected storage, and the font mount flags in the module's store.
        context.createDeviceProtectedStorageContext().getSharedPreferences("monet_black", 0)
            .edit().putBoolean(MonetBlack.KEY, true).commit()
        ModuleSettings.preferences(context).edit().putBoolean("font_mount_configured", true)
            .putBoolean(SystemFontMounts.ENABLED, true).commit()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        fun added() = if (log.length() > start) log.readText().substring(start.toInt()) else ""
        await { "MonetBlackCommand enable" in added() && "backend.sh resume" in added() }
    }

    @Test
    fun notificationListenerHidesAndRestoresAPostedNotification() {
        val service = Robolectric.buildService(HiddenNotificationsService::class.java).create().get()
        val notification = Notification.Builder(context, "chat").setContentTitle("Hello")
            .setSmallIcon(android.R.drawable.sym_def_app_icon).build()
        val key = Shadow.extract<SnoozingListener>(service).addActiveNotification("com.example.chat", 7, notification)
        service.onListenerConnected()
        // Entries come from the service's shared state; a null busyKey means no toggle is still in
        // progress.
        fun entry() = HiddenNotificationsService.state.value.entries.singleOrNull { it.key == key }
        fun idle() = HiddenNotificationsService.state.value.busyKey == null
        await { entry() != null }
        assertFalse(entry()!!.hidden)
        HiddenNotificationsService.toggle(entry()!!)
        // Once hidden, the key is in the snoozed list, which in the shadow only a snooze longer
        // than 1000 ms produces.
        await { idle() && entry()?.hidden == true }
        assertEquals(listOf(key), service.snoozedNotifications.map { it.key })
        HiddenNotificationsService.toggle(entry()!!)
        await { idle() && entry()?.hidden == false }
        // Once restored, the key is back among the active notifications.
        assertEquals(listOf(key), service.activeNotifications.map { it.key })
        service.onDestroy()
    }

    @Test
    fun iconProviderAnswersLookup() {
        // The store is one per process, and Robolectric keeps statics across tests: start from a new one.
        SystemIconPackStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ModuleSettings.preferences(context).edit().putBoolean("system_application_icon_pack", true).commit()
        val uri = SystemIconPackStore.URI
        val resolver = context.contentResolver
        // Selects the SYSTEM_ICONS pack before any lookup.
        resolver.call(uri, "selection", "SYSTEM_ICONS", null)
        fun lookup(user: Int) = resolver.call(uri, "lookup", context.packageName, Bundle().apply {
            putString("component", context.packageName + "/.MainActivity")
            putInt("user", user)
        })!!
        // Android gives each user a block of 100000 uids, so uid 10123, for example, is user 0.
        val user = Process.myUid() / 100_000
        // Built from the system's own icons, the snapshot answers with its generation and no file.
        await { lookup(user).containsKey("generation") }
        assertFalse(lookup(user).containsKey("file"))
        // A different user gets an empty bundle.
        assertTrue(lookup(user + 1).isEmpty)
        assertThrows(FileNotFoundException::class.java) {
            // The snapshot has no files, so even a path under its own generation is not found.
            resolver.openInputStream(Uri.withAppendedPath(uri, lookup(user).getString("generation") + "/0.png"))
        }
    }

    /** The notification manager's part of snoozing, which Robolectric leaves out: a long snooze
     * moves a notification out of the active list, a short one posts it again. */
    @Implements(NotificationListenerService::class)
    open class SnoozingListener : ShadowNotificationListenerService() {
        private val snoozed = java.util.concurrent.ConcurrentHashMap<String, StatusBarNotification>()

        @Implementation
        protected open fun getSnoozedNotifications(): Array<StatusBarNotification> = snoozed.values.toTypedArray()

        @Implementation
        protected open fun snoozeNotification(key: String, durationMs: Long) {
            // A key that is already snoozed is taken back from the snoozed map. Otherwise it must
            // be active, since single throws for any other key.
            val sbn = snoozed.remove(key) ?: getActiveNotifications(null, 0).single { it.key == key }
            cancelNotification(key)
            // More than 1000 ms counts as long and keeps the notification snoozed; exactly 1000 or
            // less posts it straight back.
            if (durationMs > 1000) snoozed[key] = sbn else addActiveNotification(sbn)
        }
    }
}
