/*
 * A menu entry with a click callback plus optional confirmation title, text and destructive flag.
 */
package dev.ralrolio.flymemod

data class ActionMenuItem(
    val label: String,
    val onClick: () -> Unit,
    val confirmTitle: String? = null,
    val confirmText: String? = null,
    val confirmDestructive: Boolean = false,
)
