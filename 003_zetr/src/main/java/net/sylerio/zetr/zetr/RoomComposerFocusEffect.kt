/*
 * Requests composer focus whenever a message edit starts.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun RoomComposerFocusEffect(
    editingMessage: RoomMessageSummary?,
    composeFocusRequester: FocusRequester,
) {
    // Reruns only when editingMessage changes, and a change to null requests nothing.
    LaunchedEffect(editingMessage) {
        if (editingMessage != null) {
            composeFocusRequester.requestFocus()
        }
    }
}
