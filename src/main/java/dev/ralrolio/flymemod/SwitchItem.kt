/*
 * Immutable toggle setting with an optional slider and nested child items, off by default and
 * notifying on change unless overridden.
 */
package dev.ralrolio.flymemod

data class SwitchItem(
    override val key: String,
    val title: String,
    val subtitle: String? = null,
    val slider: SliderSpec? = null,
    val notifyChange: Boolean = true,
    val defaultEnabled: Boolean = false,
    val children: List<SettingsItem> = emptyList(),
    val enabledSubtitle: String? = null
) : SettingsItem
