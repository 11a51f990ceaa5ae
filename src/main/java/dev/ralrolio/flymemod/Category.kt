/*
 * Holds a category's id, title, Int icon, foreground Color and colorosIcon flag.
 */
package dev.ralrolio.flymemod

import androidx.compose.ui.graphics.Color

internal data class Category(
    val id: String,
    val title: String,
    val icon: Int,
    val iconForeground: Color,
    val colorosIcon: Boolean = false,
)
