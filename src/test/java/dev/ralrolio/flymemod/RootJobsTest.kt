/*
 * The app's root jobs against the phone stand-in in stubs/bin: su and its device commands on the
 * state folder, seeded here for each test with a package list and a process table.
 */
package dev.ralrolio.flymemod

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSettingsShadows.GlobalTable::class, DeviceSettingsShadows.SecureTable::class, DeviceSettingsShadows.SystemTable::class])
class RootJobsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val state = DeviceSettingsShadows.STATE

    private fun write(path: String, text: String) =
        File(state, path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun running() = File(state, "proc").list().orEmpty().sorted()

    @Before
    fun seed() {
        state.deleteRecursively()
        write("packages", """
            com.example.notes /data/app/notes/base.apk user enabled 1
            com.example.game /data/app/game/base.apk user disabled-user 1
            com.example.maps /data/app/maps/base.apk user enabled 0
            org.lsposed.manager /data/app/lsposed/base.apk user enabled 1
            com.android.egg /system/app/Egg/Egg.apk system disabled-user 1
            com.android.systemui /system/priv-app/SystemUI/SystemUI.apk system enabled 1
        """.trimIndent() + "\n")
        mapOf(1200 to "com.android.systemui", 1201 to "com.android.systemui:screenshot",
            1300 to "com.meizu.flyme.launcher", 1400 to "com.example.notes")
            .forEach { (pid, name) -> write("proc/$pid/cmdline", "$name\u0000") }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun open(page: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(context, MainActivity::class.java).putExtra("flymemod_settings_page", page)).setup()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun until(done: () -> Boolean) = compose.waitUntil(10_000, done)

    /** Rows are scrolled into view first; the items of a popup menu are not in the scrolled list. */
    private fun tap(text: String, row: Boolean = true) = until { count(text) > 0 }
        .also { compose.onAllNodesWithText(text).onFirst().apply { if (row) performScrollTo() }.performClick() }

    @Test
    fun disabledAppsScreenListsRestoresDisablesAndUninstalls() {
        open("disabled_apps")
        fun stateOf(pkg: String) = File(state, "packages").readLines().single { it.startsWith("$pkg ") }.split(" ").drop(3)
        until { count("com.example.maps") == 1 }
        assertEquals(listOf(1, 1, 1), listOf("com.android.egg", "com.example.game", "com.example.maps").map(::count))
        assertEquals(1, count("已为当前用户卸载"))
        // Restore: an uninstalled app is installed again, a disabled one enabled, and both leave the list.
        tap("com.example.maps"); tap("恢复", row = false)
        until { count("com.example.maps") == 0 }
        tap("com.example.game"); tap("恢复", row = false)
        until { count("com.example.game") == 0 }
        assertEquals(listOf("enabled", "1"), stateOf("com.example.maps"))
        assertEquals(listOf("enabled", "1"), stateOf("com.example.game"))
        // The system app picker disables and uninstalls.
        tap("停用系统应用"); tap("继续", row = false)
        tap("com.android.egg"); tap("卸载", row = false)
        until { count("com.android.egg") == 0 }
        assertEquals(listOf("disabled-user", "0"), stateOf("com.android.egg"))
        tap("com.android.systemui"); tap("停用", row = false)
        until { stateOf("com.android.systemui") == listOf("disabled-user", "1") }
        // pm's refusal is the error the screen shows.
        val error = assertThrows(IllegalStateException::class.java) {
            executeManagedAppOperation(context, ManagedAppEntry("com.example.none", null, false, null), ManagedAppOperation.DISABLE)
        }
        assertEquals("Error: Unknown package: com.example.none", error.message)
    }

    @Test
    fun oneClickPresetBlocksTheMediaFoldersItTurnsOn() {
        val alarms = File(state, "data/media/0/Alarms").apply { mkdirs() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        tap("一键开启推荐设置")
        until { alarms.isFile }
        tap("一键开启推荐设置")
        until { !alarms.exists() }
    }

    @Test
    fun packagePickersListTheInstalledUserApps() {
        assertEquals(listOf("com.example.game", "com.example.notes", "org.lsposed.manager"),
            readInstalledApps(context)!!.map { it.pkg })
    }

    @Test
    fun systemSettingRowsReadAndWriteThroughRoot() {
        val resolver = context.contentResolver
        Settings.Global.putString(resolver, "window_animation_scale", "0.5")
        open("navigation")
        fun flip(title: String) = compose.onNode(isToggleable() and hasParent(hasText(title))).performScrollTo().performClick()
        // A scale away from stock reads as on, in percent.
        until { count("0.50x") == 1 }
        // Switching on applies the recommended value; the slider applies its snapped value.
        flip(SystemSetting.LONG_PRESS.title)
        until { count("300 ms") == 1 }
        assertEquals("300", Settings.Secure.getString(resolver, "long_press_timeout"))
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until { Settings.Secure.getString(resolver, "long_press_timeout") == "550" }
        // Switching off writes the stock values back to every key of the setting.
        flip(SystemSetting.ANIMATION.title)
        until { count("0.50x") == 0 }
        assertEquals("1.0", Settings.Global.getString(resolver, "animator_duration_scale"))
        // Root refused: the row reports the failure.
        write("su.deny", "")
        flip(SystemSetting.LONG_PRESS.title)
        until { ShadowToast.getTextOfLatestToast() == "修改失败，请检查 root 授权" }
        assertEquals("550", Settings.Secure.getString(resolver, "long_press_timeout"))
    }

    /** Picks an item of the top bar's restart menu (confirming it when it asks) and waits for its command. */
    private fun restart(item: String, confirm: Boolean = false) {
        val log = File(state, "su.log")
        val logged = log.length()
        tap("重启", row = false)
        tap(item, row = false)
        if (confirm) until { count("重启") == 2 }.also { compose.onAllNodesWithText("重启").onLast().performClick() }
        val busy = RestartUiState::class.java.getDeclaredField("running").apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + 10_000
        while (log.length() == logged || busy.getBoolean(RestartUiState)) {
            check(System.currentTimeMillis() < deadline) { "restart did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun restartMenuCommandsReachTheShell() {
        open("disabled_apps")
        // The page's own root listing comes first.
        until { count("com.android.egg") == 1 }
        restart("重启系统界面")
        assertEquals(listOf("1201", "1300", "1400"), running())
        // Nothing left to kill: the menu reports the failure.
        restart("重启系统界面")
        assertEquals("重启失败，请检查 root 授权", ShadowToast.getTextOfLatestToast())
        // Scope restart ends every process of the installed scope packages, and only those.
        for (name in listOf("com.android.systemui", "com.meizu.flyme.launcher"))
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; processName = name }
            })
        restart("重启作用域应用")
        assertEquals(listOf("1400"), running())
        restart("重启手机", confirm = true)
        assertEquals(emptyList<String>(), running())
    }

    @Test
    fun lsposedLaunchOpensTheInstalledManagerElseSendsTheSecretCode() {
        assertEquals(LsposedLaunchResult.OPENED, LsposedLaunchPlan.execute(listOf("LSPosed"), 35, ::runRoot))
        write("packages", "")
        assertEquals(LsposedLaunchResult.BROADCAST_SENT, LsposedLaunchPlan.execute(emptyList(), 35, ::runRoot))
    }

    /** The system's hidden rules are listed as hidden, and a rule's row restores it. */
    @Test
    @Config(shadows = [ComponentsTest.SnoozingListener::class])
    fun hiddenNotificationRulesAndDoNotDisturbGoThroughRoot() {
        write("dumpsys/notification", """
            |  Pending snoozed notifications
            |    key: 0|com.example.notes|7|null|10123 until: 4102444800000
            |    key: 0|com.example.game|3|null|10124 until: 4102444800000
            |
            |""".trimMargin())
        val service = Robolectric.buildService(HiddenNotificationsService::class.java).create().get()
        service.onListenerConnected()
        open("hidden_notifications")
        // The section title and each rule's row; the rows are in key order (com.example.game first).
        val hidden = context.getString(R.string.hidden_notifications_state_hidden)
        until { count(hidden) == 3 }
        compose.onAllNodesWithText(hidden)[1].performClick()
        until { count(hidden) == 2 && count(context.getString(R.string.hidden_notifications_processing)) == 0 }
        assertEquals(listOf("com.example.notes"), HiddenNotificationSnoozes.read(0).map { it.packageName })
        service.onDestroy()
        assertTrue(FocusModeSupport.toggleViaPolicyOrRoot(context, true))
        assertEquals(1, Settings.Global.getInt(context.contentResolver, "zen_mode"))
        assertTrue(FocusModeSupport.queryViaRoot(context).enabled())
        // A rule's id is its id field, not the condition id before it.
        write("dumpsys/notification", "  ZenRule[enabled=true,snoozing=false,name=Night,conditionId=condition://android/schedule,id=bedtime]\n")
        assertEquals(FocusModeSupport.FocusKind.SLEEP, FocusModeSupport.queryViaRoot(context).kind())
    }
}
