/*
 * Deletes a message by setting its text to an empty string through the update callback, then shows
 * an Undo snackbar that writes the earlier text back. Because the class is a () -> Unit, it can be
 * passed wherever a plain callback is expected.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.GroupId
import selnero.MessageId

internal class DeleteMessageAction(
    private val message: RoomMessageSummary,
    private val scope: CoroutineScope,
    private val onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    private val group: GroupSummary,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The text is read before the coroutine starts, so Undo restores the text from when the
        // action ran, not the emptied one.
        val originalText = message.text
        scope.launch {
            onUpdateMessage(group.id, message.id, "")
            // The call suspends until the snackbar is dismissed or its action is tapped, so the
            // undo check waits for that outcome.
            val result = snackbarHostState.showSnackbar(
                message = "Message deleted",
                actionLabel = "Undo",
                duration = SnackbarDuration.Long
            )
            // Undo restores the text the message had before deletion
            if (result == SnackbarResult.ActionPerformed) {
                onUpdateMessage(group.id, message.id, originalText)
            }
        }
    }
}
