/*
 * Shows a switch bound to the wechat_immersive_navigation preference and, only while it is on, a
 * divider plus a clickable row reporting how many navigation applications are stored. Toggling
 * writes the preference, copies the value into local Compose state so the row appears or
 * disappears at once, and then notifies ModuleSettings.URI so content observers can re-read
 * settings. Choosing applications is left to the caller through onSelectApplications.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun AppNavigationPreference(onSelectApplications: () -> Unit) {
    val context = LocalContext.current
    val preferences = LocalModulePreferences.current
    // The initial value is read once while this state is remembered; later changes arrive only
    // through setEnabled.
    var enabled by remember { mutableStateOf(preferences.getBoolean("wechat_immersive_navigation", false)) }
    // Keyed on preferences and context, so the callback is recreated only when either of them
    // changes.
    val setEnabled = remember(preferences, context) {
        { value: Boolean ->
            preferences.edit().putBoolean("wechat_immersive_navigation", value).apply()
            enabled = value
            context.contentResolver.notifyChange(ModuleSettings.URI, null)
        }
    }
    FluixSwitchPreference(
        checked = enabled,
        onCheckedChange = setEnabled,
        title = "应用导航栏强制沉浸",
        subtitle = "由 SystemUI 实现，无需勾选应用作用域"
    )
    if (enabled) {
        FluixItemDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = FLUIX_ROW_MIN_HEIGHT)
                .clickable(onClick = onSelectApplications)
                .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                "强制沉浸应用列表",
                modifier = Modifier.weight(1f),
                style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface)
            )
            // The count is read from preferences each time this composable recomposes.
            BasicText(
                "${ModuleSettings.navigationApplications(preferences).size} 个应用",
                style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            )
        }
    }
}
