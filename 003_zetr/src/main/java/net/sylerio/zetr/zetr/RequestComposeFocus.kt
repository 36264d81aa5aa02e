/*
 * Requests focus on the given requester only when the counter is above zero; zero or negative does
 * nothing.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.focus.FocusRequester

internal fun requestComposeFocus(
    requestFocusCounter: Int,
    composeFocusRequester: FocusRequester,
) {
    if (requestFocusCounter > 0) {
        composeFocusRequester.requestFocus()
    }
}
