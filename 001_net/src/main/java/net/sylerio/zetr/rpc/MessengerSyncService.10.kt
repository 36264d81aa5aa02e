package net.sylerio.zetr.rpc

import kotlin.text.take
import kotlin.time.Clock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.P2PMessage
import selnero.editedText
import selnero.groupIdFromMetadata
import selnero.p2pGroupIdFor

class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    // Resolves the group for a received message, stores the message (or applies an edit),
    // mirrors it to the local data store and acknowledges it to the sender.
    private suspend fun persistInboundMessage(
        store: PersonalSelfStore,
        sender: PrincipalId,
        payload: P2PMessage,
    ): Boolean {
        val isSelfSent = sender == context.ownerPrincipalId
        if (!isSelfSent) {
            // The preview fires before anything is stored, and only for messages from other
            // principals. Its group comes from message metadata, falling back to the pairwise
            // group.
            context.onEarlyMessagePreview?.let { callback ->
                val transientGroup = groupIdFromMetadata(payload.body)
                    ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
                callback(
                    GroupMessage(
                        groupId = transientGroup,
                        sender = sender,
                        body = payload.body,
                        status = GroupMessageStatus.RECEIVED,
                        timestamp = Clock.System.now(),
                    ),
                )
            }
        }
        val groupsRepository = GroupsRepository(store)
        val messagesRepository = MessagesRepository(store)
        val resolvedGroup = ensureInboundGroup(groupsRepository, sender, payload.body)
        trace(
            "inbound message-resolved sender=${sender.toHex().take(8)} " +
                "group=${resolvedGroup.groupId.toHex().take(8)} message=${payload.body.messageId.toHex().take(8)}",
        )
        val updatesMessageId = payload.body.updatesMessageId
        // An edit never stores a new message and is never acknowledged. It applies only when the
        // target exists in the same group from the same sender; otherwise it is dropped silently.
        if (updatesMessageId != MessageId.EMPTY) {
            store.transaction {
                val target = messagesRepository.getById(updatesMessageId)
                if (
                    target != null &&
                    target.groupId == resolvedGroup.groupId &&
                    target.sender == sender
                ) {
                    val editedText = editedText(payload.body)
                    if (editedText != null) {
                        messagesRepository.applyEditedText(
                            groupId = resolvedGroup.groupId,
                            messageId = updatesMessageId,
                            text = editedText,
                            editedAt = payload.body.createdAt,
                        )
                    }
                }
            }
            return true
        }
        // newerOf keeps the group's updatedAt from moving backwards when an older message arrives
        // late.
        val updatedGroup = resolvedGroup.copy(
            updatedAt = newerOf(resolvedGroup.updatedAt, payload.body.createdAt),
        )
        val inboundMessage = GroupMessage(
            groupId = resolvedGroup.groupId,
            sender = sender,
            body = payload.body,
            status = if (isSelfSent) GroupMessageStatus.SENT else GroupMessageStatus.RECEIVED,
            timestamp = Clock.System.now(),
        )
        val appended = store.transaction {
            // The duplicate check and the append share one transaction, so a redelivered message
            // is stored at most once.
            if (messagesRepository.getById(inboundMessage.body.messageId) != null) {
                return@transaction false
            }
            messagesRepository.append(inboundMessage)
            groupsRepository.upsertGroup(updatedGroup)
            true
        }
        if (appended) {
            context.localDataStore?.appendMessage(inboundMessage)
            context.localDataStore?.upsertGroupFromServer(updatedGroup)
            if (!isSelfSent) {
                maybeRequestGroupInfo(groupsRepository, updatedGroup, sender, payload.body)
                sendMessageAck(sender, payload.body.messageId, resolvedGroup.groupId)
            }
        } else {
            // A duplicate is still acknowledged so the sender can stop resending. Self-sent copies
            // are re-mirrored to the local data store instead.
            trace(
                "inbound duplicate group=${resolvedGroup.groupId.toHex().take(8)} " +
                    "message=${payload.body.messageId.toHex().take(8)}",
            )
            context.localDataStore?.upsertGroupFromServer(updatedGroup)
            if (!isSelfSent) {
                sendMessageAck(sender, payload.body.messageId, resolvedGroup.groupId)
            } else {
                context.localDataStore?.appendMessage(inboundMessage)
            }
            return true
        }
        trace(
            "inbound appended group=${resolvedGroup.groupId.toHex().take(8)} " +
                "message=${payload.body.messageId.toHex().take(8)}",
        )
        // Every path returns true, including duplicates and dropped edits.
        return true
    }
}
