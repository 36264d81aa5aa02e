/*
 * Creates a contact invite for the signed-in user and reports the result through the caller's
 * Compose state holders. It reads the nick, lifetime, rights tier and single-use flag from those
 * holders. It packs the user's principal and nick into a payload and asks the admin client for an
 * invite code that expires after the chosen lifetime. It then joins the payload and code into a
 * URL. On success the URL is stored, copied to the clipboard, and the copied and dismiss callbacks
 * run in that order; on failure the exception message goes to the error state.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Clock
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import selnero.Contact
import selnero.ContactInvite
import selnero.InvitePayload
import selnero.toInviteUrl

internal suspend fun CoroutineScope.createInvite(
    session: AuthenticatedSession,
    clipboardManager: ClipboardManager,
    onCopied: () -> Unit,
    onDismiss: () -> Unit,
    errorState: MutableState<String?>,
    isCreatingState: MutableState<Boolean>,
    nickState: MutableState<String>,
    defaultNick: String,
    ttlState: MutableState<InviteTtl>,
    tierState: MutableState<RightsTier>,
    singleUseState: MutableState<Boolean>,
    generatedUrlState: MutableState<String?>,
) {
    val appSession = session.appSession as? MessengerClientAppSession
        ?: run {
            errorState.value = "Not connected to server."
            return
        }
    val nodeId = session.connectionProfile?.nodePrincipalId
        ?: run {
            errorState.value = "Not connected to server."
            return
        }

    // The busy flag is set only after both connection checks pass, so those early returns leave it
    // untouched; the finally below clears it on every later path, including the return taken when
    // no admin client opens.
    isCreatingState.value = true
    errorState.value = null

    try {
        // A nick that is empty or only whitespace falls back to defaultNick.
        val nickValue = nickState.value.trim()
            .ifBlank { defaultNick }
        val payload = InvitePayload(
            listOf(
                Contact(
                    session.principalId,
                    nickValue,
                )
            )
        )
        val serializedPayload = WireCodec.pack(InvitePayload.serializer(), payload)
        val ttl = ttlState.value
        // Expiry is sent as an absolute epoch second, so at now 1,000,000 s with a ttl of 3,600 s
        // the server receives 1,003,600.
        val nowSec = Clock.System.now().toEpochMilliseconds() / 1000L
        val expiresAt = nowSec + ttl.seconds

        val admin = appSession.openAdminClient(nodeId) ?: run {
            errorState.value = "Not connected to server."
            return
        }
        // The admin client is always closed; a failure while closing is ignored.
        val code = try {
            admin.createInvite(
                tierState.value,
                expiresAt,
                serializedPayload,
                if (singleUseState.value) {
                    AdminAccessInviteUsage.ONE_TIME
                } else {
                    AdminAccessInviteUsage.REUSABLE
                },
            ).code
        } finally {
            runCatching { admin.close() }
        }
        val inviteUrl = ContactInvite(payload, code).toInviteUrl()
        generatedUrlState.value = inviteUrl
        clipboardManager.setText(AnnotatedString(inviteUrl))
        onCopied()
        onDismiss()
    } catch (e: Exception) {
        errorState.value = e.message ?: "Failed to create invite."
    } finally {
        isCreatingState.value = false
    }
}
