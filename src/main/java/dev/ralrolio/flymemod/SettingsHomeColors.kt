/*
 * Holds six fixed, fully opaque colors in a singleton, so every caller reads the same values.
 */
package dev.ralrolio.flymemod

import androidx.compose.ui.graphics.Color

internal object SettingsHomeColors {
    /**
     * Each literal is 0xAARRGGBB; the leading FF alpha makes the color opaque.
     */
    val blueForeground: Color = Color(0xFF206CFF)
    val cyanForeground: Color = Color(0xFF02BEBF)
    val greenForeground: Color = Color(0xFF35C44F)
    val yellowForeground: Color = Color(0xFFFFBE0A)
    val orangeForeground: Color = Color(0xFFFF7024)
    val redForeground: Color = Color(0xFFE42D22)
}
