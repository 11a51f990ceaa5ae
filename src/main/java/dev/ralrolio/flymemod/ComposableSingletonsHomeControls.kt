/*
 * Holds a single ColumnScope lambda whose only content is HomeDeviceBanner.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by HomeControls.
 */
object ComposableSingletonsHomeControls {

	internal val deviceBannerContent: @Composable ColumnScope.() -> Unit = {
	    HomeDeviceBanner()
	}

}
