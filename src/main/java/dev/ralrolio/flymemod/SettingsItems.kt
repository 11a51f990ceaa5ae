/*
 * Renders settings entries as Compose rows that read and write a SharedPreferences supplied
 * through a composition local. SettingsCard wraps a non-empty list in a card, and SettingsItemRow
 * sends each entry by its type to a switch, dropdown, color, system, action or custom row. Switch
 * and dropdown rows seed local state from the preferences once, then write each change back with
 * apply and usually notify ModuleSettings.URI so observers reload. A checked switch can reveal an
 * expandable slider and nested child rows, which recurse through SettingsItemRow, so every
 * composable here must sit under a provider of LocalModulePreferences.
 */
package dev.ralrolio.flymemod

import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Reading this with no provider above throws IllegalStateException from error; being static,
 * replacing the provided instance recomposes the whole subtree below it.
 */
val LocalModulePreferences = staticCompositionLocalOf<SharedPreferences> {
    error("Module preferences must be provided by MainActivity")
}

@Composable
fun SettingsCard(items: List<SettingsItem>, actions: SettingsActions = SettingsActions()) {
    // An empty list renders nothing at all, not an empty card.
    if (items.isEmpty()) return
    FluixCard {
        items.forEachIndexed { index, item ->
            key(item.key) {
                // Dividers go only between rows, so n items get n-1 dividers.
                if (index > 0) FluixItemDivider()
                SettingsItemRow(item, actions)
            }
        }
    }
}

@Composable
fun SettingsItemRow(item: SettingsItem, actions: SettingsActions = SettingsActions()) {
    // Keying by item.key keeps each row's remembered state, such as checked and expanded, attached
    // to its item when lists are reordered.
    key(item.key) {
        when (item) {
        is SwitchItem -> SwitchSettingRow(item, actions)
        is SelectItem -> SelectSettingRow(item)
        is ColorItem -> ColorSettingRow(item)
        is FolderBlockItem -> {
            // The folder entry reuses a switch row built from its key and folder, and its handler
            // runs updateMediaFolder on the IO dispatcher in a scope that is cancelled when this
            // row leaves composition.
            val scope = rememberCoroutineScope()
            SwitchSettingRow(
                item = SwitchItem(item.key, item.folder),
                onChanged = remember(scope, item) {
                    { blocked: Boolean ->
                        scope.launch(Dispatchers.IO) {
                            updateMediaFolder(item.folder, blocked)
                        }
                    }
                },
            )
        }
        is SystemItem -> SystemSettingRow(item.setting)
        is ActionItem -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = FLUIX_ROW_MIN_HEIGHT)
                .clickable(onClick = remember(item, actions) { { item.onClick(actions) } })
                .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                text = item.title,
                style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface),
            )
        }
        is CustomItem -> item.content(actions)
        }
    }
}

@Composable
private fun SwitchSettingRow(
    item: SwitchItem,
    actions: SettingsActions = SettingsActions(),
    onChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val preferences = LocalModulePreferences.current
    // Keyed on preferences and key, so the stored boolean is read again only when either changes;
    // after that the local state leads and the preference follows.
    var checked by remember(preferences, item.key) {
        mutableStateOf(preferences.getBoolean(item.key, item.defaultEnabled))
    }
    val slider = item.slider
    val sliderKey = slider?.key
    // With preserveStoredValue the stored number is only clamped (range 0..100, stored 150 gives
    // 100), otherwise it is snapped; without a slider the 0 is never shown.
    var value by remember(preferences, sliderKey) {
        mutableStateOf(
            slider?.let {
                preferences.getInt(it.key, it.default).let { raw ->
                    if (it.preserveStoredValue) raw.coerceIn(it.min, it.max) else it.snap(raw)
                }
            } ?: 0,
        )
    }
    // The expanded flag survives configuration changes and starts collapsed.
    var expanded by rememberSaveable(item.key) { mutableStateOf(false) }
    FluixSwitchPreference(
        checked = checked,
        onCheckedChange = remember(
            preferences,
            item,
            context,
            onChanged,
        ) {
            { enabled: Boolean ->
                checked = enabled
                // Enabling a switch opens its slider panel at once, and disabling it closes the
                // panel.
                expanded = enabled
                preferences.edit().putBoolean(item.key, enabled).apply()
                // Only items that set notifyChange tell observers here, unlike slider and dropdown
                // writes, which always notify.
                if (item.notifyChange) {
                    context.contentResolver.notifyChange(ModuleSettings.URI, null)
                }
                // This one key shows a long toast with the fixed message as written.
                if (item.key == "launcher_extra_row") {
                    Toast.makeText(
                        context,
                        "重启桌面后生效，两套桌面布局分别保存",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // The extra callback runs after the preference write, so handlers like the folder
                // update see the new state already stored.
                onChanged(enabled)
            }
        },
        title = item.title,
        subtitle = (if (checked) item.enabledSubtitle else null) ?: item.subtitle,
        onClick = if (checked && slider != null) {
            // The row itself is clickable only while checked with a slider, and a tap then toggles
            // the slider panel.
            remember(expanded) { { expanded = !expanded } }
        } else {
            null
        },
        trailing = {
            if (checked && slider != null) {
                // The formatted slider value trails the switch only while it is checked.
                BasicText(
                    text = slider.format(value),
                    modifier = Modifier.padding(start = 12.dp),
                    style = MiuixTheme.textStyles.body2.copy(
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    ),
                )
            }
        },
        showDivider = checked && slider != null && (!slider.dividerOnlyWhenExpanded || expanded),
    )
    if (slider != null) {
        AnimatedVisibility(
            visible = checked && expanded,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // Maps the value onto 0..1 along the track, for example value 30 in range 10..50 gives
            // 0.5.
            val progress = (value - slider.min).toFloat() / (slider.max - slider.min)
            // Position of the default value along the track, clamped to 0..1
            val defaultFraction = ((slider.default - slider.min).toFloat() /
                (slider.max - slider.min).coerceAtLeast(1)).coerceIn(0f, 1f)
            // Dragging converts the fraction back and snaps it (0.5 in 10..50 gives 30 before
            // snap) but changes only local state; the value is stored and observers are notified
            // once, when the drag finishes.
            FluixSlider(
                value = progress,
                onValueChange = remember(value, slider) {
                    { exact: Float ->
                        value = slider.snap((slider.min + (slider.max - slider.min) * exact).roundToInt())
                    }
                },
                onValueChangeFinished = remember(
                    preferences, slider, value, context,
                ) {
                    {
                        // Slider writes always notify, whatever the parent item's notifyChange
                        // says.
                        preferences.edit().putInt(slider.key, value).apply()
                        context.contentResolver.notifyChange(ModuleSettings.URI, null)
                    }
                },
                modifier = Modifier.padding(horizontal = 26.dp, vertical = 18.dp),
                defaultFraction,
            )
        }
    }
    // Child rows exist only while the parent is checked, and each is preceded by a divider and
    // composed recursively.
    if (checked) {
        item.children.forEach { child ->
            key(child.key) {
                FluixItemDivider()
                SettingsItemRow(child, actions)
            }
        }
    }
}

@Composable
private fun SelectSettingRow(item: SelectItem) {
    val context = LocalContext.current
    val preferences = LocalModulePreferences.current
    var selected by remember(preferences, item.key) {
        val saved = preferences.getInt(item.key, item.defaultValue)
        mutableStateOf(
            if (item.values == item.options.indices.toList()) {
                saved.coerceIn(item.options.indices)
            } else {
                item.values.indexOf(saved).coerceAtLeast(0)
            },
        )
    }
    FluixDropdownPreference(
        title = item.title,
        items = item.options,
        selectedIndex = selected,
        onSelectedIndexChange = remember(
            selected, preferences, item, context,
        ) {
            { index: Int ->
                selected = index
                // The mapped value is stored, not the index: with values 5, 10, 20, picking index
                // 1 stores 10.
                preferences
                    .edit()
                    .putInt(item.key, item.values[index])
                    .apply()
                context.contentResolver.notifyChange(
                    ModuleSettings.URI,
                    null,
                )
            }
        },
    )
}
