package dev.ralrolio.flymemod

import androidx.compose.runtime.Composable

/**
 * A fully custom composable settings item. [content] is invoked with
 * [SettingsActions] as its argument.
 */
data class CustomItem(
    override val key: String,
    val content: @Composable (SettingsActions) -> Unit,
) : SettingsItem
