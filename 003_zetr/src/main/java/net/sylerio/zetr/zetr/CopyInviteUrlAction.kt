/*
 * Reports a copied invite URL through the home snackbar; run touches no clipboard itself and only
 * shows the message.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState

internal class CopyInviteUrlAction(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        showHomeSnackbar(
            snackbarHostState = snackbarHostState,
            message = "Invite URL copied to clipboard",
        )
    }
}
