/*
 * Each test starts MainActivity under Robolectric, optionally with the flymemod_settings_page
 * extra naming a page. It then drives the Compose tree only through visible texts: tap scrolls a
 * row into view before clicking, while popups and dialogs are tapped with scroll = false.
 * Navigation is checked by the texts each page shows and by back presses on the activity's
 * OnBackPressedDispatcher. Stored values are read back from ModuleSettings.preferences, and a
 * started intent from the activity's shadow.
 */
package dev.ralrolio.flymemod

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity's settings UI: the home page, its pages and screens, and the rows' stored values. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty rule launches nothing, so each test builds its own activity, and the rule only
     * finds and waits on that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Without a page, the intent carries no extra and the home page opens.
     */
    private fun pageIntent(page: String?) =
        Intent(context, MainActivity::class.java).apply { if (page != null) putExtra("flymemod_settings_page", page) }

    /**
     * setup() takes the activity through create, start and resume, so the content is composed
     * before the first lookup.
     */
    private fun start(page: String? = null) = Robolectric.buildActivity(MainActivity::class.java, pageIntent(page)).setup()

    /** Taps a text of a page, scrolled into view first, or of a popup or dialog (scroll = false). */
    private fun tap(text: String, scroll: Boolean = true) =
        compose.onAllNodesWithText(text).onFirst().apply { if (scroll) performScrollTo() }.performClick()

    /** Some screens load their content off the main thread. */
    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeOpensEachPageAndBackReturns() {
        val activity = start().get()
        shows("Flyme Mod")
        // A category title on the home page and a text that only its page shows.
        val categories = listOf(
            context.getString(R.string.ui_category_system_fonts) to "中文字体",
            "桌面" to "桌面图标设置",
            "控制中心" to "控制中心背景",
            "通知与状态栏" to "通知中心主题",
            "锁屏与息屏" to "锁屏操作",
            "导航与多任务" to "导航与返回",
            "系统净化" to "应用商店净化",
            "存储、相机与系统" to "不自动创建以下文件夹",
            context.getString(R.string.ui_category_disabled) to context.getString(R.string.ui_disabled_settings),
            context.getString(R.string.ui_category_hidden_notifications) to context.getString(R.string.hidden_notifications_refresh),
            context.getString(R.string.about_title) to context.getString(R.string.about_developer),
        )
        // For each pair, the category is tapped and its page's text awaited. Back must then return
        // to the home title before the next category.
        for ((category, text) in categories) {
            tap(category)
            shows(text)
            activity.onBackPressedDispatcher.onBackPressed()
            shows("Flyme Mod")
        }
        // A restart that asks first runs nothing until confirmed.
        tap("重启")
        // This restart item asks first: its dialog shows the zygote hint, and cancelling must
        // close it.
        tap("重启系统服务", scroll = false)
        shows(context.getString(R.string.ui_system_font_zygote_hint))
        tap("取消", scroll = false)
        compose.onAllNodesWithText(context.getString(R.string.ui_system_font_zygote_hint)).assertCountEquals(0)
    }

    @Test
    fun pageExtraOpensEachPage() {
        // Later pages reach the same running activity through newIntent, so the extra must work
        // after launch as well.
        val controller = start("about")
        shows(context.getString(R.string.about_developer))
        val pages = mapOf(
            "system_fonts" to "中文字体", "desktop" to "桌面图标设置", "quick_settings" to "控制中心背景",
            "notification" to "通知中心主题", "lockscreen" to "锁屏操作", "navigation" to "导航与返回",
            "system_cleanup" to "应用商店净化", "storage" to "不自动创建以下文件夹",
            "camera_advanced_pipeline" to "色彩空间与编码", "open_source" to "Miuix",
            "disabled_apps" to context.getString(R.string.ui_disabled_settings),
            "hidden_notifications" to context.getString(R.string.hidden_notifications_refresh),
            "font_applications" to context.getString(R.string.ui_system_font_mount_apps),
            "navigation_applications" to "强制沉浸应用列表",
            "landscape_games" to "横屏游戏宽度适配列表",
        )
        for ((page, text) in pages) {
            controller.newIntent(pageIntent(page))
            shows(text)
        }
    }

    @Test
    fun rowsOpenTheirScreens() {
        // The storage page holds both rows, and each back press returns to it.
        val activity = start("storage").get()
        tap("高级管线设置")
        shows("色彩空间与编码")
        activity.onBackPressedDispatcher.onBackPressed()
        tap("横屏游戏宽度适配")
        shows("横屏游戏宽度适配列表")
        activity.onBackPressedDispatcher.onBackPressed()
        // The page comes back where it was left.
        compose.onNodeWithText("横屏游戏宽度适配").assertIsDisplayed()
        // From the start page, back leads to the home page, where the fonts category is tapped
        // next.
        activity.onBackPressedDispatcher.onBackPressed()
        tap(context.getString(R.string.ui_category_system_fonts))
        tap(context.getString(R.string.ui_system_font_mount_apps))
        shows("添加")
        // The first back goes from the app list to the fonts page, the second from there to home.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        tap("导航与多任务")
        tap("应用导航栏强制沉浸")
        tap("强制沉浸应用列表")
        shows("添加")
    }

    @Test
    fun hiddenAppsMigrationAsksThenStartsTheLauncher() {
        // commit() writes synchronously, so the hidden app is stored before the activity reads the
        // preferences.
        ModuleSettings.preferences(context).edit().putStringSet("hidden_launcher_apps", setOf("com.example.hidden")).commit()
        val activity = start("hidden_apps").get()
        // The migration choice is tapped without scrolling. It must start the Flyme launcher with
        // the migrate extra set to true.
        tap("迁移", scroll = false)
        val launcher = shadowOf(activity).nextStartedActivity
        assertEquals("com.meizu.flyme.launcher", launcher.`package`)
        assertTrue(launcher.getBooleanExtra("flymemod_migrate_hidden_apps", false))
    }

    @Test
    fun rowsStoreTheirValues() {
        val controller = start("navigation")
        // The rows write to this same store, so each assertion sees a tap's effect at once.
        val prefs = ModuleSettings.preferences(controller.get())
        tap("放宽侧滑返回判定")
        assertTrue(prefs.getBoolean("back_gesture_remove_smart", false))
        tap("放宽侧滑返回判定")
        // The default of true in this read shows that the second tap actually wrote false.
        assertFalse(prefs.getBoolean("back_gesture_remove_smart", true))
        // Switching on opens the slider; 0.33 of 50..100 is 66.5, which snaps to the step of 10.
        tap("限制回桌面动画最小图标尺寸")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.33f) }
        assertEquals(70, prefs.getInt("home_icon_minimum_size_scale", 0))
        // newIntent switches the page on the running activity, and the preferences object stays
        // the same.
        controller.newIntent(pageIntent("lockscreen"))
        tap("锁屏和息屏时钟字重")
        // The weight is picked from a popup, so it is tapped without scrolling.
        tap("粗体（700）", scroll = false)
        assertEquals(700, prefs.getInt("clock_font_weight", 0))
        // The control center style, and for a styled one its active tile colour.
        controller.newIntent(pageIntent("quick_settings"))
        tap("控制中心风格")
        tap("ColorOS 风格", scroll = false)
        // The ColorOS style is stored as 1.
        assertEquals(1, prefs.getInt("coloros_control_center_style", 0))
        tap("激活磁贴颜色")
        // The colour is typed as #AARRGGBB text and stored as the packed ARGB Int.
        compose.onNode(hasSetTextAction()).performTextReplacement("#FF336699")
        tap("确认")
        assertEquals(0xFF336699.toInt(), prefs.getInt("coloros_control_center_active_color", 0))
    }
}
