/*
 * Shows the home snackbar confirming that an incident ID was copied.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState

internal suspend fun showIncidentIdCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    showHomeSnackbar(snackbarHostState, "Incident ID copied")
}
