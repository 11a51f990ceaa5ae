/*
 * Supplies the main activity's fixed composable slots: a back icon, a large title reading "Flyme
 * Mod" with RestartMenu in its action row, and a separate top-bar action row that also shows
 * RestartMenu.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Composable lambdas used by MainActivity.
 */
object ComposableSingletonsMainActivity {

	internal val largeTitleActions: @Composable RowScope.() -> Unit = {
	    RestartMenu()
	}

	/**
	 * Draws the same back arrow as the other screens' backIcon lambdas.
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
	 * Passes largeTitleActions as its actions slot, so both the large title and the top bar offer
	 * RestartMenu.
	 */
	internal val largeTitle: @Composable () -> Unit = {
	    FluixLargeTitle(
	        title = "Flyme Mod",
	        actions = largeTitleActions,
	    )
	}

	internal val topAppBarActions: @Composable RowScope.() -> Unit = {
	    // Restart menu in the top app bar actions.
	    RestartMenu()
	}

}
