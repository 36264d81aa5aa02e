package net.sylerio.zetr.zetr

import androidx.compose.ui.Modifier

/**
 * onSend is never invoked here, so sending must happen some other way.
 */
fun Modifier.onPressSend(onSend: () -> Unit): Modifier {
    // No special send handling on this platform; the modifier is returned unchanged.
    return this
}
