/*
 * Switches the UI into editing one message by filling shared Compose state when invoked as a plain
 * no-argument callback.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState

internal class EditMessageAction(
    private val message: RoomMessageSummary,
    private val draft: MutableState<String>,
    private val savedDraftBeforeEdit: MutableState<String>,
    private val editText: MutableState<String>,
    private val editingMessage: MutableState<RoomMessageSummary?>,
) : () -> Unit {
    override fun invoke() {
        // The unsent draft is copied aside before the edit fields are filled.
        savedDraftBeforeEdit.value = draft.value
        editText.value = message.text
        editingMessage.value = message
    }
}
