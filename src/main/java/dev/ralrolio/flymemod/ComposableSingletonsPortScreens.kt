/*
 * Holds a single shared composable that draws the back-arrow icon, sized by FLUIX_BACK_ICON and
 * coloured with the theme's onSurface, so every caller reuses one lambda object.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object ComposableSingletonsPortScreens {
    val backIcon: @Composable () -> Unit = {
        Icon(
            MiuixIcons.Back,
            "返回",
            Modifier.size(FLUIX_BACK_ICON),
            MiuixTheme.colorScheme.onSurface
        )
    }
}
