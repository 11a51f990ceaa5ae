/*
 * Shared no-op composable lambdas, passed where a content slot must be filled but nothing should
 * be drawn.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Empty composable lambdas used by the Fluix components.
 */
object ComposableSingletonsFluix {

	internal val emptyRowContentA: @Composable RowScope.() -> Unit = {}
	internal val emptyRowContentB: @Composable RowScope.() -> Unit = {}
	/**
	 * This variant has no RowScope receiver, so it fits plain content parameters.
	 */
	internal val emptyContent: @Composable () -> Unit = {}
	internal val emptyRowContentC: @Composable RowScope.() -> Unit = {}
}
