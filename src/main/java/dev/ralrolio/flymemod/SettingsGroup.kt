/*
 * Holds a title together with an ordered list of SettingsItem entries.
 */
package dev.ralrolio.flymemod

data class SettingsGroup(
    val title: String,
    val items: List<SettingsItem>,
)
