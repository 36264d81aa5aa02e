package net.sylerio.zetr.rpc

import kotlin.time.Instant
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.trace.ZetrTrace
import selnero.GroupMessageStatus
import selnero.MessageAck
import selnero.ReadReceipt
import selnero.p2pGroupIdFor

internal class MessengerSyncService(
    private val context: MessengerSyncContext,
    private val traceOwner: String,
) {
    private suspend fun sendMessageAck(
        recipient: BinaryData,
        messageId: BinaryData,
        groupId: BinaryData,
    ): Boolean {
        trace(
            "ack send recipient=${recipient.toHex().take(8)} group=${groupId.toHex().take(8)} " +
                    "message=${messageId.toHex().take(8)}"
        )
        return publishTo(
            recipient,
            MessageAck(messageId, groupId)
        )
    }

    private suspend fun promoteOutgoingMessageStatus(
        transaction: PersonalSelfStore.Transaction,
        messages: MessagesRepository,
        groupId: BinaryData,
        messageId: BinaryData,
        status: GroupMessageStatus,
        pageIndexHint: Long? = null,
    ): Boolean {
        // Returns false when the message is not found, so an ack for an unknown message changes
        // nothing.
        val stored = messages.findMessage(transaction, groupId, messageId, pageIndexHint) ?: return false
        // Only messages this owner sent are promoted, so a peer cannot change the status of its
        // own messages through acks.
        if (stored.senderPrincipalId != context.ownerPrincipalId) return false
        // Statuses only move forward: a late DELIVERED ack for a message already READ is ignored,
        // and FAILED can be lifted by any later confirmation.
        val shouldUpdate = when (status) {
            GroupMessageStatus.SENT -> stored.status in setOf(
                GroupMessageStatus.QUEUED,
                GroupMessageStatus.SENDING,
                GroupMessageStatus.FAILED,
            )
            GroupMessageStatus.DELIVERED -> stored.status in setOf(
                GroupMessageStatus.QUEUED,
                GroupMessageStatus.SENDING,
                GroupMessageStatus.SENT,
                GroupMessageStatus.FAILED,
            )
            GroupMessageStatus.READ -> stored.status in setOf(
                GroupMessageStatus.QUEUED,
                GroupMessageStatus.SENDING,
                GroupMessageStatus.SENT,
                GroupMessageStatus.DELIVERED,
                GroupMessageStatus.FAILED,
            )
            else -> stored.status != status
        }
        if (!shouldUpdate) return false
        messages.replace(transaction, stored.copy(status = status), pageIndexHint)
        trace(
            "message-status group=${groupId.toHex().take(8)} message=${messageId.toHex().take(8)} " +
                    "${stored.status}->$status"
        )
        return true
    }

    internal fun trace(message: String) {
        ZetrTrace.log("messenger-sync", "owner=$traceOwner $message")
    }

    private fun readMarkName(groupId: BinaryData): String =
        groupId.toByteArray().encodeToBase64Url()

    // accepts blocks sent to port 411, or blocks sent to port 410 from port 411
    private fun isMessengerInbound(block: ClientBlock): Boolean =
        block.port.toInt() == 411 || (block.port.toInt() == 410 && block.fromPort.toInt() == 411)

    private suspend fun applyMessageAck(
        store: PersonalSelfStore,
        sender: BinaryData,
        ack: MessageAck,
    ) {
        // A missing group id means a one-to-one chat, so the group id is derived from the owner
        // and the sender.
        val groupId = ack.groupId ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
        trace(
            "ack apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} " +
                    "message=${ack.messageId.toHex().take(8)}"
        )
        val messages = MessagesRepository(store)
        store.transaction { transaction ->
            promoteOutgoingMessageStatus(
                transaction,
                messages,
                groupId,
                ack.messageId,
                GroupMessageStatus.DELIVERED,
            )
        }
    }

    private suspend fun applyReadReceipt(
        store: PersonalSelfStore,
        sender: BinaryData,
        receipt: ReadReceipt,
    ) {
        // A missing group id falls back to the one-to-one group of owner and sender, as for acks.
        val groupId = receipt.groupId ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
        trace(
            "read-receipt apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} " +
                    "message=${receipt.messageId.toHex().take(8)}"
        )
        store.transaction { transaction ->
            promoteOutgoingMessageStatus(
                transaction,
                MessagesRepository(store),
                groupId,
                receipt.messageId,
                GroupMessageStatus.READ,
            )
        }
        // The local store is updated after the transaction, and even when the personal store had
        // nothing to promote. Without a local store only the personal store changes.
        val localDataStore = context.localDataStore ?: return
        localDataStore.promoteMessageStatus(groupId, receipt.messageId, GroupMessageStatus.READ)
    }

    private suspend fun sendReadReceipt(
        recipient: BinaryData,
        messageId: BinaryData,
        groupId: BinaryData,
        readAt: Instant,
    ): Boolean =
        publishTo(recipient, ReadReceipt(messageId, groupId, readAt))

    companion object
}
