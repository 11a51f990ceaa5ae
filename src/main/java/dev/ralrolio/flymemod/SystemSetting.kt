/*
 * The two Android system settings the module edits in place: the long-press timeout (secure,
 * milliseconds) and the three animation scales (global, kept here as percent). Reading goes through
 * the content resolver; writing needs root, through runRoot. Off means the stock value.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.provider.Settings
import java.util.Locale
import kotlin.math.roundToInt

enum class SystemSetting(
    val title: String,
    private val table: String,
    private val names: List<String>,
    private val stock: Int,
    val recommended: Int,
    val min: Int,
    val max: Int,
    val step: Int,
    private val percent: Boolean,
) {
    LONG_PRESS("自定义系统长按时长", "secure", listOf("long_press_timeout"), 400, 300, 100, 1000, 50, false),
    ANIMATION(
        "自定义系统动画速度",
        "global",
        listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale"),
        100, 70, 0, 200, 5, true,
    );

    fun display(value: Int): String =
        if (percent) String.format(Locale.ROOT, "%.2fx", value / 100f) else "$value ms"

    /** On while the system value differs from stock; off reports the recommended value. */
    fun read(context: Context): Pair<Boolean, Int> {
        val resolver = context.contentResolver
        val raw = if (table == "secure") Settings.Secure.getString(resolver, names[0])
        else Settings.Global.getString(resolver, names[0])
        val value = raw?.toFloatOrNull()?.let { (if (percent) it * 100 else it).roundToInt() } ?: stock
        return if (value != stock) true to value else false to recommended
    }

    /** Blocking; true when every put succeeded. */
    fun apply(enabled: Boolean, value: Int): Boolean {
        val target = if (enabled) value.coerceIn(min, max) else stock
        val text = if (percent) (target / 100f).toString() else target.toString()
        return runRoot(names.joinToString(" && ") { "settings put $table $it $text" }) != null
    }
}
