package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal fun currentAuthState(authState: State<AuthState>): AuthState = authState.value

internal fun setPreLoginDiagnosticInFlight(inFlight: MutableState<Boolean>, value: Boolean) {
    inFlight.value = value
}

internal fun setPreLoginDiagnosticResult(result: MutableState<String?>, value: String) {
    result.value = value
}

/**
 * Uploads the diagnostic log before sign-in and hands the incident id, or "Upload failed.", to
 * [onDone]. Without a connection profile nothing can be sent.
 */
internal suspend fun AuthenticationRepository.uploadPreLoginDiagnostic(
    profile: ClientConnectionProfile?,
    state: AuthState,
    onDone: (String) -> Unit,
) {
    if (profile == null) {
        onDone("Upload failed.")
        return
    }
    val inFlight = mutableStateOf(true)
    val result = mutableStateOf<String?>(null)
    sendPreLoginDiagnostic(this, profile, mutableStateOf(state), inFlight, result)
    onDone(result.value ?: "Upload failed.")
}
