/*
 * Holds one app row: its package, an optional label and icon, and uninstalled and disabled flags.
 */
package dev.ralrolio.flymemod

import androidx.compose.ui.graphics.ImageBitmap

data class ManagedAppEntry(
    val pkg: String,
    val label: String?,
    val uninstalled: Boolean,
    val icon: ImageBitmap?,
    val disabled: Boolean = false
)
