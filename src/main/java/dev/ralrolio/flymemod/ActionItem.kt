/*
 * A settings entry whose click handler is invoked with a SettingsActions value.
 */
package dev.ralrolio.flymemod

data class ActionItem(
    override val key: String,
    val title: String,
    val onClick: (SettingsActions) -> Unit,
) : SettingsItem
