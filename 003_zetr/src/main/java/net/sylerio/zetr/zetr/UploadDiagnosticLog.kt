package net.sylerio.zetr.zetr

internal suspend fun uploadDiagnosticLog(
    existing: MessengerClientAppSession,
    platform: String,
    log: String,
    loginName: String?,
): String? {
    val diagnostics = existing.openDiagnosticsClient()
    val upload = try {
        diagnostics.upload(
            platform = platform,
            appVersion = "unknown",
            log = log,
            loginName = loginName,
        )
    } finally {
        // closing failures are ignored; the upload result is what matters
        runCatching { diagnostics.close() }
    }
    // The close result never affects this value.
    return upload.incidentId
}
