/*
 * Uploads the trace log, the platform name and, when authenticated, the session's login. It then
 * clears the in-flight flag and shows the returned log id, or a failure text.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

internal suspend fun sendPreLoginDiagnostic(
    authController: AuthenticationRepository,
    connectionProfile: ClientConnectionProfile,
    authState: State<AuthState>,
    preLoginDiagnosticInFlight: MutableState<Boolean>,
    preLoginDiagnosticResult: MutableState<String?>,
) {
    // loginName is null unless the current auth state is Authenticated.
    val logId = authController.sendDiagnosticLog(
        connectionProfile = connectionProfile,
        platform = ZetrTrace.platformName(),
        log = ZetrTrace.log,
        loginName = (currentAuthState(authState) as? AuthState.Authenticated)?.session?.login,
    )
    setPreLoginDiagnosticInFlight(preLoginDiagnosticInFlight, false)
    // A null log id is shown as "Upload failed.".
    setPreLoginDiagnosticResult(preLoginDiagnosticResult, logId ?: "Upload failed.")
}
