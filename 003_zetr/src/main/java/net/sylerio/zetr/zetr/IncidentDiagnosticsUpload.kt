/*
 * Uploads the trace log, with notes only when they are non-blank, as an incident report and
 * mirrors the outcome into Compose state. A returned ID is stored. A null result, a timeout or any
 * other exception closes the dialog, clears the notes and shows a snackbar, while plain
 * cancellation is rethrown.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import net.sylerio.zetr.trace.ZetrTrace

internal suspend fun uploadIncidentDiagnostics(
    messengerSession: MessengerClientAppSession,
    session: AuthenticatedSession,
    diagnosticUploadInFlight: MutableState<Boolean>,
    incidentNotes: MutableState<String>,
    reportedIncidentId: MutableState<String>,
    showSendDiagnosticDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // Cleared in the outer finally, so the flag drops on every exit path, cancellation included.
    diagnosticUploadInFlight.value = true
    try {
        val client = messengerSession.openDiagnosticsClient()
        val incidentId = try {
            client.upload(
                platform = ZetrTrace.platformName(),
                appVersion = "unknown",
                log = ZetrTrace.log,
                notes = incidentNotes.value.takeIf { it.isNotBlank() },
                loginName = session.login,
            )
        } finally {
            // errors while closing the client are ignored
            runCatching { client.close() }
        }
        // Null means not connected; on success the dialog and notes stay as they are.
        if (incidentId != null) {
            reportedIncidentId.value = incidentId.incidentId
        } else {
            showSendDiagnosticDialog.value = false
            incidentNotes.value = ""
            showHomeSnackbar(snackbarHostState, "Cannot report incident: not connected.")
        }
    } catch (e: TimeoutCancellationException) {
        // An RPC that timed out failed the upload; it did not cancel the caller.
        showSendDiagnosticDialog.value = false
        incidentNotes.value = ""
        showHomeSnackbar(snackbarHostState, "Incident report failed: ${e.message ?: "unknown error"}")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        showSendDiagnosticDialog.value = false
        incidentNotes.value = ""
        showHomeSnackbar(snackbarHostState, "Incident report failed: ${t.message ?: "unknown error"}")
    } finally {
        diagnosticUploadInFlight.value = false
    }
}
