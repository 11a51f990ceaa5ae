/*
 * The catalogue's custom rows. Each is a SettingsActions extension, so a row that opens another
 * screen reaches it through the actions; most hand over to the preference composable that already
 * draws that setting. ControlCenterStylePickerRow stores the control center style and, for a
 * styled control center, its active tile colour, as SettingsProvider reads them.
 */
package dev.ralrolio.flymemod

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun SettingsActions.AppNavigationDetailRow() = AppNavigationPreference(onSelectNavigationApplications)

@Composable
fun SettingsActions.NotificationSettingsDetailRow() = NotificationBubblesPreference()

@Composable
fun SettingsActions.SystemMonetOledBlackDetailRow() = MonetBlackPreference()

@Composable
fun BackGestureWidthDetailRow(actions: SettingsActions) = BackGestureWidthPreference()

@Composable
fun SettingsActions.MountFontInstalledAppsSwitch() =
    SystemFontOptionPreference(SystemFontMounts.ENABLED, stringResource(R.string.ui_system_font_mount_enabled))

@Composable
fun SettingsActions.MountFontInstalledAppsPackages() =
    FluixArrowRow(stringResource(R.string.ui_system_font_mount_apps), onSelectFontApplications)

/**
 * The font select of one slot, with the choices SystemFontHooks and SystemFontStore know for it:
 * the system font, the bundled fonts, the emoji fonts of assets/emoji_fonts/catalog.json, and an
 * imported file at SystemFontStore.customIndex.
 */
@Composable
fun SettingsActions.FontPickerRow(title: String, key: String) {
    val context = LocalContext.current
    val default = stringResource(R.string.ui_font_default)
    val bundled = when (key) {
        ModuleSettings.KEY_SYSTEM_FONT_LATIN -> listOf("Inter" to 1, "Manrope" to 2)
        ModuleSettings.KEY_SYSTEM_FONT_MONO -> listOf(
            stringResource(R.string.ui_font_maple) to 0, stringResource(R.string.ui_font_jetbrains) to 1,
            stringResource(R.string.ui_font_fira) to 2, stringResource(R.string.ui_font_cascadia) to 3,
        )
        ModuleSettings.KEY_SYSTEM_FONT_EMOJI -> remember(context) {
            val catalog = JSONArray(context.assets.open("emoji_fonts/catalog.json").bufferedReader().use { it.readText() })
            (0 until catalog.length()).map { catalog.getJSONObject(it).let { entry -> entry.getString("name") to entry.getInt("id") } }
        }
        else -> emptyList()
    }
    // A catalogue entry under the default's own value would only repeat the default.
    val choices = (listOf(default to SystemFontHooks.defaultChoice(key)) + bundled +
        (stringResource(R.string.ui_font_custom) to SystemFontStore.customIndex(key))).distinctBy { it.second }
    SystemFontPreference(key, title, choices.map { it.first }, choices.map { it.second })
}

@Composable
fun SettingsActions.ControlCenterStylePickerRow() {
    val context = LocalContext.current
    val preferences = LocalModulePreferences.current
    var style by remember(preferences) { mutableIntStateOf(preferences.getInt("coloros_control_center_style", 0)) }
    var color by remember(preferences) {
        mutableIntStateOf(preferences.getInt("coloros_control_center_active_color", 0x80E6F2FF.toInt()))
    }
    var editing by remember { mutableStateOf(false) }
    FluixDropdownPreference(
        title = "控制中心风格",
        items = listOf("Flyme 默认", "ColorOS 风格"),
        selectedIndex = style.coerceIn(0, 1),
        onSelectedIndexChange = { index ->
            style = index
            preferences.edit().putInt("coloros_control_center_style", index).apply()
            context.contentResolver.notifyChange(ModuleSettings.URI, null)
        },
    )
    // The active colour only applies to the styled control center.
    if (style == 0) return
    FluixItemDivider()
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = FLUIX_ROW_MIN_HEIGHT)
            .clickable { editing = !editing }
            .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            "激活磁贴颜色",
            Modifier.weight(1f),
            style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface),
        )
        Box(Modifier.size(22.dp).clip(RoundedCornerShape(6.dp)).background(Color(color)))
    }
    AnimatedVisibility(editing) {
        ColorPickerEditor(savedColor = color, onDismiss = { editing = false }) { argb ->
            color = argb
            preferences.edit().putInt("coloros_control_center_active_color", argb).apply()
            context.contentResolver.notifyChange(ModuleSettings.URI, null)
        }
    }
}
