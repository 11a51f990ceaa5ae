package dev.ralrolio.flymemod

import android.graphics.Typeface
import android.text.Annotation
import android.text.Spanned
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** R.java's numeric ids resolve to the resources of the same name (public.xml pins them). */
    @Test
    fun committedIdsResolve() {
        assertEquals("app_management_action_failed", context.resources.getResourceEntryName(2131558439))
        assertEquals("停用失败：无权限", context.getString(R.string.app_management_action_failed, context.getString(R.string.app_management_disable), "无权限"))
        assertEquals("命令执行失败，退出码 3", context.getString(R.string.app_management_exit_error, 3))
        assertNotNull(context.getDrawable(R.drawable.ic_control_wifi))
        assertEquals(0xFFFF3B30.toInt(), context.getColor(R.color.status_bar_coloros_battery_low_color))
        // The disabled-apps hints carry the warning span the screen colours.
        val hint = context.resources.getText(R.string.ui_disabled_apps_add_hint) as Spanned
        assertEquals("warning", hint.getSpans(0, hint.length, Annotation::class.java).single().key)
    }

    /** StatusBarIconAssets finds every icon and colour of both styles by name. */
    @Test
    fun statusBarIconsLookedUpByName() {
        val assets = StatusBarIconAssets(context)
        for (style in listOf(StatusBarIconStyle.COLOR_OS, StatusBarIconStyle.COLOR_OS_VERTICAL, StatusBarIconStyle.HYPER_OS)) {
            assertTrue(assets.available(style))
            assertNotNull(assets.battery(style, "charging"))
        }
        assertEquals(context.getColor(R.color.status_bar_hyperos_battery_charging_color),
            assets.batteryColor(StatusBarIconStyle.HYPER_OS, true, false, 50, 0))
    }

    /** Every bundled font loads as a Typeface and parses; the system_fonts choices are monospace, the -Italic files italic; the emoji rewrite keeps a valid cmap. */
    @Test
    fun fontsLoad() {
        val clock = listOf("Inter", "Manrope", "Rubik", "Lato-Regular", "Lato-Medium", "Lato-Bold").map { "clock_fonts/$it.ttf" }
        val mono = listOf("MapleMono", "JetBrainsMono", "FiraCode", "CascadiaCode").flatMap { listOf(it, "$it-Italic") }
            .filter { it != "FiraCode-Italic" }.map { "system_fonts/$it.ttf" }
        for (path in clock + mono) {
            assertNotNull(path, Typeface.createFromAsset(context.assets, path))
            val file = File.createTempFile("font", ".ttf").apply { writeBytes(context.assets.open(path).readBytes()) }
            val faces = FontFileInfo.read(file)
            assertTrue(path, faces.isNotEmpty() && faces.all { it.italic == "Italic" in path && (path in clock || it.monospace) })
        }
        // Rewritten by EmojiFontPriority (its © and ® lose their nominal glyphs), Inter's cmap lists
        // its encoding records by platform, then encoding.
        val font = ByteBuffer.wrap(EmojiFontPriority.apply(context.assets.open("clock_fonts/Inter.ttf").readBytes()))
        val cmap = (0 until font.getShort(4)).map { 12 + it * 16 }.first { font.getInt(it) == 0x636d6170 }.let { font.getInt(it + 8) }
        val records = (0 until font.getShort(cmap + 2)).map { font.getShort(cmap + 4 + it * 8).toInt() to font.getShort(cmap + 6 + it * 8).toInt() }
        assertEquals(listOf(0 to 4, 0 to 5, 3 to 10), records)
    }
}
