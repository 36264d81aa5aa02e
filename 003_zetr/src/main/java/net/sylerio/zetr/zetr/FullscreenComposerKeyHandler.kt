/*
 * Maps key presses in the fullscreen composer to send and close actions. It returns true when an
 * event is consumed, so it goes no further, and false otherwise.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class FullscreenComposerKeyHandler(
    private val onSend: () -> Unit,
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act; key-up returns false, so one press triggers at most once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter -> {
                if (event.isCtrlPressed) {
                    onSend()
                    true
                } else {
                    // Plain Enter returns false, so other handlers still receive it.
                    false
                }
            }

            Key.Escape -> {
                onClose()
                true
            }

            else -> false
        }
    }
}
