/*
 * Turns taps on the hidden-app pager into app launches: the handler runs tap detection, finds the
 * tapped entry from the current page, grid size and order, then starts that package's launch
 * activity.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class HiddenAppTapHandler(
    private val pages: PagerState,
    private val gridSize: MutableState<IntSize>,
    private val ordered: MutableState<List<HiddenAppEntry>>,
    private val context: Context
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset -> openHiddenApp(pages, gridSize, ordered, context, offset) }
    }
}

/**
 * Taps that hit no entry do nothing; a package with no launch intent and a startActivity call that
 * throws both end in the same short toast.
 */
private fun openHiddenApp(
    pages: PagerState,
    gridSize: MutableState<IntSize>,
    ordered: MutableState<List<HiddenAppEntry>>,
    context: Context,
    offset: Offset
) {
    hiddenAppPagesHit(pages, gridSize, ordered, offset)?.let { entry ->
        context.packageManager.getLaunchIntentForPackage(entry.pkg)?.let { intent ->
            runCatching { context.startActivity(intent) }.onFailure { Toast.makeText(context, "无法打开应用", Toast.LENGTH_SHORT).show() }
        } ?: Toast.makeText(context, "无法打开应用", Toast.LENGTH_SHORT).show()
    }
}
