/*
 * Holds fixed composable lambdas for the about screen: two back-arrow icons drawn the same way and
 * a round avatar. Because they are vals in an object, each lambda is created once, and the same
 * instance is passed on every recomposition.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Composable lambdas used by AboutScreen.
 */
object ComposableSingletonsAboutScreen {

	/**
	 * Draws the Miuix back arrow at FLUIX_BACK_ICON size, using the onSurface colour of the theme
	 * active where it is composed.
	 */
	internal val backIcon: @Composable () -> Unit = {
		Icon(
			imageVector = MiuixIcons.Back,
			contentDescription = "返回",
			modifier = Modifier.size(FLUIX_BACK_ICON),
			tint = MiuixTheme.colorScheme.onSurface,
		)
	}

	/**
	 * Draws exactly what backIcon draws, but is a separate lambda instance.
	 */
	internal val secondaryBackIcon: @Composable () -> Unit = {
		Icon(
			imageVector = MiuixIcons.Back,
			contentDescription = "返回",
			modifier = Modifier.size(FLUIX_BACK_ICON),
			tint = MiuixTheme.colorScheme.onSurface,
		)
	}

	// Round 40dp avatar image.
	internal val avatarImage: @Composable () -> Unit = {
		Image(
			painter = painterResource(R.drawable.github_avatar),
			contentDescription = null,
			modifier = Modifier.size(40.dp).clip(CircleShape),
		)
	}
}
