package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.DiagnosticsClient

/**
 * Sends the log under the fixed app version "unknown" and returns the incident id from the upload.
 */
internal suspend fun uploadDiagnosticLog(
    session: ClientSession,
    platform: String,
    log: String,
    loginName: String?,
) = DiagnosticsClient(session).let { diagnostics ->
    val result = try {
        diagnostics.upload(
            platform = platform,
            appVersion = "unknown",
            log = log,
            loginName = loginName,
        )
    } finally {
        // A failure while closing the client does not affect the upload result
        runCatching { diagnostics.close() }
    }
    result.incidentId
}
