/*
 * Replaces the Miuix UI library's theme (top.yukonga.miuix.kmp.theme), which no registry serves:
 * a colour scheme and text styles handed down through composition locals, with only the members
 * this app calls. Colours the app reads but never sets are derived from the ones it sets.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * MiuixTheme() puts colours and text styles into static composition locals, and the MiuixTheme
 * object reads them back. Content outside a MiuixTheme() call therefore gets the light defaults.
 * System is the only mode here, so the scheme follows just the system dark setting.
 */
data class Colors(
    val primary: Color,
    val background: Color,
    val onBackground: Color,
    val onSurface: Color,
    val surfaceContainer: Color,
    val onSurfaceVariantSummary: Color,
    val scaffoldContainer: Color,
    val scaffold: Color,
)

fun lightColorScheme(
    primary: Color = Color(0xFF3482FF),
    background: Color = Color(0xFFF7F7F7),
    onBackground: Color = Color.Black,
    onSurface: Color = onBackground,
    surfaceContainer: Color = Color.White,
    onSurfaceSummary: Color = Color(0xFF8C8C8C),
    scaffoldContainer: Color = background,
    scaffold: Color = background,
) = Colors(primary, background, onBackground, onSurface, surfaceContainer, onSurfaceSummary, scaffoldContainer, scaffold)

fun darkColorScheme(
    primary: Color = Color(0xFF277AF7),
    background: Color = Color.Black,
    onBackground: Color = Color.White,
    onSurface: Color = onBackground,
    surfaceContainer: Color = Color(0xFF242424),
    onSurfaceSummary: Color = Color(0xFF8A8A8A),
    scaffoldContainer: Color = background,
    scaffold: Color = background,
) = Colors(primary, background, onBackground, onSurface, surfaceContainer, onSurfaceSummary, scaffoldContainer, scaffold)

class TextStyles(
    val body1: TextStyle = TextStyle(fontSize = 17.sp),
    val body2: TextStyle = TextStyle(fontSize = 14.sp),
)

enum class ColorSchemeMode { System }

class ThemeController(val colorSchemeMode: ColorSchemeMode, val lightColors: Colors, val darkColors: Colors) {
    @Composable
    fun currentColors(): Colors = when (colorSchemeMode) {
        ColorSchemeMode.System -> if (isSystemInDarkTheme()) darkColors else lightColors
    }
}

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }
private val LocalTextStyles = staticCompositionLocalOf { TextStyles() }

@Composable
fun MiuixTheme(controller: ThemeController, textStyles: TextStyles, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalColors provides controller.currentColors(),
        LocalTextStyles provides textStyles,
        content = content,
    )
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}
