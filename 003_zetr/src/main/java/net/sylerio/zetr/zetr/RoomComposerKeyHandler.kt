/*
 * Maps a composer key-down to send, line-break, expand, edit-last, cancel-edit or back actions,
 * returning true when the event is consumed.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun RoomComposerKeyHandler(
    event: KeyEvent,
    onExpandCompose: (() -> Unit)?,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    sending: Boolean,
    editingMessage: RoomMessageSummary?,
    onSend: () -> Unit,
    onEditLastMessage: (() -> Unit)?,
    onCancelEdit: (() -> Unit)?,
    onNavigateBack: (() -> Unit)?,
    tfv: MutableState<TextFieldValue>,
): Boolean {
    // Key-up and other event types fall through unhandled.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.Enter -> {
            when {
                // Ctrl+Shift+Enter expands, and Enter is consumed even with no expander.
                event.isShiftPressed && event.isCtrlPressed -> {
                    onExpandCompose?.invoke()
                }

                !event.isShiftPressed && !event.isCtrlPressed -> {
                    // Sending needs an enabled, idle composer plus an active edit or non-blank
                    // text, so an edit may be sent blank; otherwise Enter is swallowed.
                    if (enabled && !sending && (editingMessage != null || tfv.value.text.isNotBlank())) {
                        onSend()
                    }
                }

                else -> {
                    // Shift+Enter or Ctrl+Enter: replace the selection with a line break
                    val beforeCursor = tfv.value.selection.min
                    // Using min and max handles a backward selection: "abcd" with selection 3 to 1
                    // becomes "a\nd" with the cursor at 2.
                    val fullText = tfv.value.text
                    val before = fullText.substring(0, beforeCursor)
                    val after = fullText.substring(tfv.value.selection.max)
                    val newText = before + "\n" + after
                    val newCursor = beforeCursor + 1
                    // Local state puts the cursor right after the break, while the callback gets
                    // only the text.
                    tfv.value = TextFieldValue(newText, TextRange(newCursor))
                    onValueChange(newText)
                }
            }
            true
        }
        Key.DirectionUp -> {
            // Up is consumed only when it starts an edit; otherwise it passes on.
            if (tfv.value.text.isBlank() && onEditLastMessage != null) {
                onEditLastMessage()
                true
            } else false
        }
        Key.Escape -> {
            // An active edit outranks going back and consumes Escape even with no cancel callback.
            when {
                editingMessage != null -> {
                    onCancelEdit?.invoke()
                    true
                }
                onNavigateBack != null -> {
                    onNavigateBack()
                    true
                }
                else -> false
            }
        }
        else -> false
    }
}
