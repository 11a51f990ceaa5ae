/*
 * Turns a tap on the icon grid into an app launch: hitTest maps the tap position to an entry,
 * using the current page, grid size and order. The launch intent for that entry's package is then
 * started.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class TapHandler(
    private val pages: PagerState,
    private val gridSize: MutableState<IntSize>,
    private val ordered: MutableState<List<HiddenAppEntry>>,
    private val context: Context
) {
    suspend operator fun invoke(pointerInput: PointerInputScope) = pointerInput.detectTapGestures { tapPosition ->
        val tappedEntry = hitTest(pages, gridSize, ordered, tapPosition)
        if (tappedEntry != null) {
            val intent = context.packageManager.getLaunchIntentForPackage(tappedEntry.pkg)
            // A missing launch intent and a failed startActivity both show the same short toast. A
            // tap that hits no entry does nothing.
            if (intent != null) runCatching { context.startActivity(intent) }
                .onFailure { Toast.makeText(context, "无法打开应用", Toast.LENGTH_SHORT).show() }
            else Toast.makeText(context, "无法打开应用", Toast.LENGTH_SHORT).show()
        }
    }
}
