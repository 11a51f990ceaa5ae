/*
 * Lets the user long-press a hidden app and drag it to a new grid slot. A long press records the
 * held entry, start point and grab offset, and shows that app's menu. Moving past touch slop hides
 * the menu and reorders live while the pager is idle. Release reorders once more and persists the
 * package order, while a cancel hands the state to cancelDrag. All of this state lives in shared
 * Compose state objects that the grid reads.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class HiddenAppDragHandler(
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
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = ::startDrag,
            onDragEnd = ::endDrag,
            onDragCancel = ::cancelDragIfHeld,
            onDrag = { change, _ -> dragMoved(change) }
        )
    }

    private fun startDrag(offset: Offset) {
        // A press on no entry leaves held null, so dragMoved ignores the rest of the gesture and
        // endDrag persists nothing.
        held.value = hiddenAppPagesHit(pages, gridSize, ordered, offset)
        moved.value = false
        pointer.value = offset
        origin.value = offset
        menuPackage.value = held.value?.pkg
        val index = ordered.value.indexOfFirst { it.pkg == held.value?.pkg }
        // Each page is a 3 x 4 grid of 12 cells; grab keeps the pointer's offset inside the held cell
        val position = index % 12
        // Example: index 17 gives position 5, which is column 2 and row 1, so grab is offset minus
        // (2·width/3, height/4).
        grab.value = offset - Offset(
            (position % 3) * gridSize.value.width / 3f,
            (position / 3) * gridSize.value.height / 4f
        )
    }

    private fun endDrag() {
        val wasHolding = held.value != null
        if (moved.value) {
            insertAtPointer(pages, ordered, held, pointer, gridSize)
        }
        held.value = null
        // Only real moves are persisted; a long press released without crossing touch slop keeps
        // both the order and the open menu.
        if (wasHolding && moved.value) {
            persist.value(ordered.value.map { it.pkg })
        }
        moved.value = false
    }

    private fun cancelDragIfHeld() {
        if (held.value != null) {
            cancelDrag(entries, held, menuPackage, moved, ordered, gestureVersion)
        }
    }

    private fun PointerInputScope.dragMoved(change: PointerInputChange) {
        if (held.value == null) return
        change.consume()
        pointer.value = change.position
        // Crossing touch slop turns a menu-opening long press into a drag; below that distance the
        // gesture still counts as a press.
        if (!moved.value && (pointer.value - origin.value).getDistance() >= viewConfiguration.touchSlop) {
            menuPackage.value = null
            moved.value = true
        }
        if (moved.value && !pages.isScrollInProgress) {
            insertAtPointer(pages, ordered, held, pointer, gridSize)
        }
    }
}
