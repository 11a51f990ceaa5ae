/*
 * Springs a shared pixel offset from its current value back to zero, writing every animated frame
 * into the state.
 */
package dev.ralrolio.flymemod

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun fluixOverscrollStartRelease(offsetPx: MutableState<Float>) {
    val start = offsetPx.value
    // Damping of 1.0 returns to zero without overshoot, and the low stiffness makes the return
    // slow.
    animate(
        initialValue = start,
        targetValue = 0f,
        initialVelocity = 0f,
        animationSpec = spring(
            dampingRatio = 1.0f,
            stiffness = 120f
        )
    ) { v, _ ->
        offsetPx.value = v
    }
}
