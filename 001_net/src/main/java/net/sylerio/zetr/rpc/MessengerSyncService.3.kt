package net.sylerio.zetr.rpc

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.P2PMessage
import selnero.messengerSenderDisplayNameMetadata
import selnero.messengerWireMetadata
import selnero.pack

// Publishes an outgoing draft to each recipient and then to the owner's own principal,
// reporting the recipients that failed.
internal class MessengerSyncService(
    private val context: MessengerSyncContext
) {
    companion object

    /**
     * Returns only the recipients whose publish threw or timed out. The owner's copy is never in
     * this list. With no recipients, only the owner copy is sent and the list is empty.
     */
    suspend fun publishDraft(draft: OutgoingMessageDraft): List<PrincipalId> {
        val failedRecipients = mutableListOf<PrincipalId>()
        draft.recipients.forEach { recipientPrincipalId ->
            val rawRecipientPrincipalId = recipientPrincipalId.unbox
            // Suspends before each recipient so other coroutines can run and cancellation is seen
            // before the next publish.
            yield()
            // For P2P groups the group id is left out of the wire metadata, and only then is the
            // owner's display name attached.
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            val draftWireMetadata = draft.message.body.metadata +
                messengerWireMetadata(
                    draft.group?.takeIf { !isP2pGroup(it) }?.groupId,
                    draft.group?.name?.trim()?.takeIf { it.isNotEmpty() },
                    buildRecipientMemberSnapshot(draft.group, recipientPrincipalId)
                ) +
                messengerSenderDisplayNameMetadata(
                    if (isP2pDraft) context.ownerDisplayName else null
                )
            val wireBody = draft.message.body.copy(metadata = draftWireMetadata)
            // Each recipient is tried on its own, so one failure or timeout does not stop the
            // rest.
            runCatching {
                // take(8) logs only the first 8 hex characters of each id.
                trace(
                    "publish-draft start message=${draft.message.messageId.toHex().take(8)} " +
                    "recipient=${rawRecipientPrincipalId.toHex().take(8)}"
                )
                // A timeout throws inside runCatching and counts as a failed recipient.
                withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                    context.clientSession.publish(
                        ClientBlock(
                            type = 410,
                            subtype = 411,
                            recipients = listOf(recipientPrincipalId),
                            payload = P2PMessage(wireBody).pack()
                        )
                    )
                }
            }
                .onSuccess {
                    trace(
                        "publish-draft ok message=${draft.message.messageId.toHex().take(8)} " +
                        "recipient=${rawRecipientPrincipalId.toHex().take(8)}"
                    )
                }
                .onFailure {
                    trace(
                        "publish-draft failed message=${draft.message.messageId.toHex().take(8)} " +
                        "recipient=${rawRecipientPrincipalId.toHex().take(8)} error=${it.message}"
                    )
                    failedRecipients += recipientPrincipalId
                }
        }
        // Deliver a copy to the owner's own principal as well.
        runCatching {
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            trace("publish-draft self-start message=${draft.message.messageId.toHex().take(8)}")
            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                val selfPrincipalId = context.ownerPrincipalId
                // Unlike the recipient copies, the group id is passed even for P2P groups, and the
                // member snapshot is built for the owner.
                val draftWireMetadata = draft.message.body.metadata +
                    messengerWireMetadata(
                        draft.group?.groupId,
                        draft.group?.name?.trim()?.takeIf { it.isNotEmpty() },
                        buildRecipientMemberSnapshot(draft.group, context.ownerPrincipalId)
                    ) +
                    messengerSenderDisplayNameMetadata(
                        if (isP2pDraft) context.ownerDisplayName else null
                    )
                val wireBody = draft.message.body.copy(metadata = draftWireMetadata)
                context.clientSession.publish(
                    ClientBlock(
                        type = 410,
                        subtype = 411,
                        recipients = listOf(selfPrincipalId),
                        payload = P2PMessage(wireBody).pack()
                    )
                )
            }
            trace("publish-draft self-ok message=${draft.message.messageId.toHex().take(8)}")
        }.onFailure {
            // A failed owner copy is only traced and is not reported to the caller.
            trace(
                "publish-draft self-failed message=${draft.message.messageId.toHex().take(8)} error=${it.message}"
            )
        }
        return failedRecipients
    }
}
