package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import selnero.Attachment
import selnero.Group
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageBody
import selnero.MessageId
import selnero.PullBlockMeta
import selnero.activeParticipantIdsExcluding

class MessengerSyncService(
    internal val context: MessengerSyncContext,
) {

    private val traceOwner = context.ownerPrincipalId.toHex().take(8)
    private val drainOutboxMutex = Mutex()

    // Serializes all access to the shared personal store.
    private val storeLock = Mutex()

    private var storeClosed = false
    private var sharedStore: PersonalSelfStore? = null

    suspend fun appendOutgoingMessage(groupId: BinaryData, text: String): GroupMessage? {
        val trimmed = text.trim()
        // Whitespace-only text produces no message and touches no store.
        if (trimmed.isBlank()) return null

        val now = Clock.System.now()
        val recipients = resolveOutgoingRecipients(groupId)
        trace("append-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} recipientIds=${recipients.joinToString { it.toHex().take(8) }}")
        val message = GroupMessage(
            groupId = groupId,
            authorPrincipalId = context.ownerPrincipalId,
            body = MessageBody(messageText = trimmed, messageId = MessageId.random(), createdAt = now),
            status = if (recipients.isEmpty()) GroupMessageStatus.SENT else GroupMessageStatus.QUEUED,
            now,
        )

        try {
            // The stored copy is always marked SENT, while the returned message keeps QUEUED when
            // there are recipients.
            withStore { store ->
                store.upsertIncomingGroupMessage(
                    message.copy(status = GroupMessageStatus.SENT),
                    messageText = message.body.messageText,
                    queueRecipients = recipients,
                )
            }
        } catch (error: Throwable) {
            trace("append-outgoing failed group=${groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} error=${error.message}")
            // If the store write throws, the result comes from reconcileOutgoingMessage instead of
            // the locally built message.
            return reconcileOutgoingMessage(groupId = groupId, message = message, recipients = recipients)
        }
        trace("append-outgoing ok group=${groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} status=${message.status}")
        return message
    }

    private suspend fun resolveOutgoingRecipients(groupId: BinaryData): List<PrincipalId> =
        resolveOutgoingGroup(groupId).second


    /**
     * Polls the store up to 21 times with 100 ms pauses, about 2 s in all. It returns a null group
     * only if the group never appears.
     */
    private suspend fun resolveOutgoingGroup(groupId: BinaryData): Pair<Group?, List<PrincipalId>> {
        // Retry briefly while the group is not yet available in the store.
        repeat(21) { attempt ->
            val group = withStore { store -> store.getGroup(groupId) }
            if (group != null) {
                // Removes duplicates, so a principal listed twice gets one queued copy.
                val recipients = group.activeParticipantIdsExcluding(context.ownerPrincipalId).distinct()
                if (recipients.isNotEmpty()) return Pair(group, recipients)
                val ownerIsMember = group.memberPrincipalIds.any { it == context.ownerPrincipalId }
                val ownerIsParticipant = group.participants.any { it.principalId == context.ownerPrincipalId }
                // The owner belongs to the group but has no other active participants yet, so keep
                // polling. A non-member owner gets an empty recipient list at once.
                if (ownerIsMember || ownerIsParticipant) {
                    // Owner belongs to the group but no recipients yet — retry
                } else {
                    return Pair(group, emptyList())
                }
            }
            // No pause after the last of the 21 attempts.
            if (attempt < 20) delay(100)
        }
        return Pair(null, emptyList())
    }


    suspend fun prepareOutgoing(
        groupId: BinaryData,
        text: String,
        attachment: Attachment? = null,
        pullBlockMeta: PullBlockMeta? = null,
        updatesMessageId: MessageId = MessageId.EMPTY,
    ): OutgoingMessageDraft? {
        val trimmed = text.trim()
        val isEdit = updatesMessageId != MessageId.EMPTY
        // An edit may have blank text and no attachment; a new message needs one of them.
        if (trimmed.isBlank() && attachment == null && !isEdit) return null

        val now = Clock.System.now()
        val (group, recipients) = resolveOutgoingGroup(groupId)
        // Unlike appendOutgoingMessage, an unknown group aborts here instead of building a
        // message.
        if (group == null) {
            // Unknown group: nothing to send.
            trace("prepare-outgoing group=${groupId.toHex().take(8)} NOT FOUND — aborting send")
            return null
        }
        trace("prepare-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} recipientIds=${recipients.joinToString { it.toHex().take(8) }}")
        val message = GroupMessage(
            groupId = groupId,
            authorPrincipalId = context.ownerPrincipalId,
            body = MessageBody(
                messageText = trimmed,
                messageId = MessageId.random(),
                createdAt = now,
                attachments = listOfNotNull(attachment),
                metadata = if (pullBlockMeta != null) {
                    // Pull metadata travels packed under the "pull" key.
                    mapOf("pull" to WireCodec.pack(PullBlockMeta.serializer(), pullBlockMeta))
                } else emptyMap(),
                update = updatesMessageId,
            ),
            status = if (recipients.isEmpty()) GroupMessageStatus.SENT else GroupMessageStatus.QUEUED,
            now,
        )
        return OutgoingMessageDraft(
            message = message,
            group = group,
            recipients = recipients,
        )
    }

    companion object
}
