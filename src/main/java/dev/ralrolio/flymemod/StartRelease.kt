/*
 * Springs the shared offset back to zero with a non-bouncing, low-stiffness spring, writing every
 * animated value into the state as it settles.
 */
package dev.ralrolio.flymemod

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun startRelease(offsetPx: MutableState<Float>) {
    animate(
        initialValue = offsetPx.value,
        targetValue = 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 120f)
    ) { value, _ -> offsetPx.value = value }
}
