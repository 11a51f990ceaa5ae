/*
 * Drives long-press dragging of icons in the paged grid by writing into Compose state shared with
 * the caller. Drag start records the held entry, its touch offset inside its cell, and its package
 * as the menu target. Crossing touch slop clears the menu and marks the drag as moved, after which
 * pointer moves reorder the list. Ending a moved drag reorders once more and persists the package
 * order. Cancelling with an entry held calls cancelDrag.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class DragHandler(
    private val pages: PagerState,
    private val gridSize: MutableState<IntSize>,
    private val ordered: MutableState<List<HiddenAppEntry>>,
    private val held: MutableState<HiddenAppEntry?>,
    private val moved: MutableState<Boolean>,
    private val pointer: MutableState<Offset>,
    private val origin: MutableState<Offset>,
    private val menuPackage: MutableState<String?>,
    private val grab: MutableState<Offset>,
    private val persist: State<(List<String>) -> Unit>,
    private val entries: List<HiddenAppEntry>,
    private val gestureVersion: MutableIntState
) {
    /**
     * Worked grab offset: entry index 17 gives 17 % 12 = 5, so column 2 and row 1. On a 1200 x
     * 1600 grid the cell origin is (800, 400), and grab is the start position minus that.
     */
    suspend operator fun invoke(pointerInput: PointerInputScope) = pointerInput.detectDragGesturesAfterLongPress(
        onDragStart = { startPosition ->
            held.value = hitTest(pages, gridSize, ordered, startPosition)
            moved.value = false
            pointer.value = startPosition
            origin.value = startPosition
            val draggedEntry = held.value
            menuPackage.value = draggedEntry?.pkg
            // Pages hold 12 icons in a 3 x 4 grid; grab is the touch offset inside the held icon's cell
            val originalIndex = ordered.value.indexOfFirst { it.pkg == held.value?.pkg } % 12
            val boxX = originalIndex % 3
            val boxY = originalIndex / 3
            val left = gridSize.value.width * boxX / 3f
            val top = boxY * gridSize.value.height / 4f
            grab.value = startPosition - Offset(left, top)
        },
        onDragEnd = {
            val app = held.value
            if (moved.value) insertAtPointer(pages, ordered, held, pointer, gridSize)
            held.value = null
            if (app != null && moved.value) persist.value(ordered.value.map { it.pkg })
            moved.value = false
        },
        onDragCancel = { if (held.value != null) cancelDrag(entries, held, menuPackage, moved, ordered, gestureVersion) },
        onDrag = { change, _ ->
            if (held.value != null) {
                // Marks the event consumed so other gesture detectors see it as handled while an
                // icon is held.
                change.consume()
                pointer.value = change.position
                // Only the first crossing of touch slop from the start point sets moved. A long
                // press without movement keeps the menu open and skips reordering and persisting
                // on release.
                if (!moved.value && (pointer.value - origin.value).getDistance() >= pointerInput.viewConfiguration.touchSlop) {
                    menuPackage.value = null
                    moved.value = true
                }
                // No reordering happens while the pager is scrolling.
                if (moved.value && !pages.isScrollInProgress) insertAtPointer(pages, ordered, held, pointer, gridSize)
            }
        }
    )
}
