/*
 * Provides the back-arrow icon lambda for the hidden-apps screen, created once in an object so the
 * same instance is reused.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Composable lambdas used by HiddenAppsScreen.
 */
object ComposableSingletonsHiddenAppsScreen {

	/**
	 * Draws the Miuix back arrow at FLUIX_BACK_ICON size, using the onSurface colour of the theme
	 * active at composition time.
	 */
	internal val backIcon: @Composable () -> Unit = {
		Icon(
			imageVector = MiuixIcons.Back,
			contentDescription = "返回",
			modifier = Modifier.size(FLUIX_BACK_ICON),
			tint = MiuixTheme.colorScheme.onSurface,
		)
	}

}
