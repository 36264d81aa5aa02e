package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.DpOffset

/// Catch right-clicks (secondary button) to show the context menu
/// at the pointer position.
/// (Secondary button is read from PointerEvent.buttons, not from the
/// event type — so a separate awaitPointerEvent loop.)
internal suspend fun AwaitPointerEventScope.roomMessagePress(
    menuOffset: MutableState<DpOffset>,
    showMenu: MutableState<Boolean>,
) {
    // Runs for the lifetime of the pointer-input scope. Events other than presses, and presses
    // without the secondary button, are skipped.
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.type != PointerEventType.Press) continue
        if (!ev.buttons.isSecondaryPressed) continue
        val firstChange = ev.changes.firstOrNull() ?: continue
        menuOffset.value =
            DpOffset(
                x = firstChange.position.x.toDp(),
                y = firstChange.position.y.toDp(),
            )
        showMenu.value = true
        // Consumed so other handlers on this pointer see the right-click as already handled.
        firstChange.consume()
    }
}
