/*
 * Redeems an invite code through an admin client opened for the session's node principal. The
 * outcome is reported through the success and error states, and isRedeeming is cleared on every
 * return path.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.trace.ZetrTrace

internal suspend fun redeemInvite(
    session: AuthenticatedSession,
    error: MutableState<String?>,
    isRedeeming: MutableState<Boolean>,
    resolvedCode: String,
    success: MutableState<Boolean>,
) {
    val messengerSession = session.appSession as? MessengerClientAppSession
    val nodePrincipalId = session.connectionProfile?.nodePrincipalId
    // Both the messenger session cast and the principal id are needed to open the client, so
    // either missing ends the attempt before any client is opened.
    if (messengerSession == null || nodePrincipalId == null) {
        error.value = "Session not available."
        isRedeeming.value = false
        return
    }
    val result = runCatching {
        val client = messengerSession.openAdminClient(nodePrincipalId)
            ?: throw IllegalStateException("Admin client unavailable")
        // a failing close does not change the redeem outcome
        try { client.redeemInvite(resolvedCode) } finally { runCatching { client.close() } }
    }
    // Clearing the flag before branching means both success and failure end with isRedeeming
    // false.
    isRedeeming.value = false
    if (result.isSuccess) {
        success.value = true
    } else {
        error.value = result.exceptionOrNull()?.message ?: "Redeem failed."
        ZetrTrace.log("redeem-invite", "failed: ${result.exceptionOrNull()?.message}")
    }
}
