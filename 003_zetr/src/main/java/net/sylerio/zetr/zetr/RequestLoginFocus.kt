/*
 * Suspends 700 ms before requesting login focus; runCatching discards any failure from
 * requestFocus.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestLoginFocus(loginFocusRequester: FocusRequester) {
    delay(700)
    runCatching { loginFocusRequester.requestFocus() }
}
