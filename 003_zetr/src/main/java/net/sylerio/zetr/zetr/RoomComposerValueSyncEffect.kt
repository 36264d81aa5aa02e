/*
 * Pushes externally changed text into the local field state, placing the cursor at the end.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

@Composable
internal fun RoomComposerValueSyncEffect(
    value: String,
    tfv: MutableState<TextFieldValue>,
) {
    LaunchedEffect(value) {
        // Skipping equal text keeps the current selection after local edits.
        if (tfv.value.text != value) {
            tfv.value = TextFieldValue(value, TextRange(value.length))
        }
    }
}
