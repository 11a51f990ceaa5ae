/*
 * Shows the back-gesture regions over the host window while visible is true. One
 * BackGestureRegionDrawable is kept for each root view and configuration, and it is given the
 * current amount after every recomposition. It is added to the root view's overlay together with a
 * layout listener that keeps its bounds equal to the root size, and disposal removes both again.
 */
package dev.ralrolio.flymemod

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView

@Composable
fun BackGesturePreview(visible: Boolean, amount: Int) {
    val hostView = LocalView.current
    val rootView = hostView.rootView
    val configuration = LocalConfiguration.current
    val overlay = remember(rootView, configuration) { BackGestureRegionDrawable(rootView) }

    SideEffect {
        overlay.amount = amount
        overlay.invalidateSelf()
    }

    // Keyed on visible as well, so toggling it disposes the old attachment before a new one is
    // added.
    DisposableEffect(rootView, overlay, visible) {
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            overlay.setBounds(0, 0, rootView.width, rootView.height)
            overlay.invalidateSelf()
        }

        if (visible) {
            overlay.setBounds(0, 0, rootView.width, rootView.height)
            rootView.overlay.add(overlay)
            rootView.addOnLayoutChangeListener(layoutListener)
        }

        onDispose {
            rootView.overlay.remove(overlay)
            rootView.removeOnLayoutChangeListener(layoutListener)
        }
    }
}
