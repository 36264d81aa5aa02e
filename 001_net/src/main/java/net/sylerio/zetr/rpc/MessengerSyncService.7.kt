package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.WireCodec
import selnero.GroupInfoRequest
import selnero.GroupInfoSnapshot
import selnero.MessageAck
import selnero.P2PMessage
import selnero.ReadReceipt
import selnero.ZePackage

class MessengerSyncService internal constructor(
    private val context: MessengerSyncContext,
) {
    private var sharedStore: PersonalSelfStore? = null
    private var storeClosed: Boolean = false
    private val storeLock = Mutex()

    companion object

    /**
     * The store is detached and the closed flag set under one lock, so both change together; the
     * close itself runs outside the lock.
     */
    suspend fun close() {
        val storeToClose = storeLock.withLock {
            storeClosed = true
            sharedStore.also { sharedStore = null }
        }
        // A failure while closing the store is swallowed, so the trace below still runs.
        runCatching { storeToClose?.close() }
        trace("close")
    }

    suspend fun persistInboundDelivery(delivered: DeliveredClientBlock): Boolean = withStore { store ->
        if (!delivered.block.isMessengerInbound()) {
            return@withStore false
        }
        val sender = delivered.block.from
        // Decode errors are kept rather than thrown: the failure is traced and the payload becomes
        // null, which falls to the else branch and returns false.
        val decoded = runCatching { WireCodec.unpack(ZePackage.serializer(), delivered.block.payload) }
        decoded.exceptionOrNull()?.let { error ->
            trace("inbound decode-failed block=${delivered.blockId.toHex().take(8)} sender=${sender.toHex().take(8)} error=${error.message}")
        }
        val payload = decoded.getOrNull()
        trace("inbound delivery block=${delivered.blockId.toHex().take(8)} sender=${sender.toHex().take(8)} payload=${payload?.let { it::class.simpleName } ?: "unknown"}")
        // Message and ack results pass through; receipts and group info always count as accepted;
        // unknown payloads are rejected.
        when (payload) {
            is P2PMessage -> persistInboundMessage(store, sender, payload)
            is MessageAck -> applyMessageAck(store, sender, payload)
            is ReadReceipt -> { applyReadReceipt(store, sender, payload); true }
            is GroupInfoRequest -> { handleGroupInfoRequest(store, sender, payload); true }
            is GroupInfoSnapshot -> { applyGroupInfoSnapshot(store, sender, payload); true }
            else -> false
        }
    }

    suspend fun collectIncoming(onAccepted: suspend (DeliveredClientBlock) -> Unit) {
        // onAccepted runs only for deliveries that persistInboundDelivery reports as accepted.
        context.clientSession.incoming.collect { delivered ->
            if (persistInboundDelivery(delivered)) onAccepted(delivered)
        }
    }

    suspend fun markGroupMessagesRead(groupId: BinaryData) = withStore { store ->
        val messages = store.list(CHATS_PAGES, MESSAGE_PREFIX, P2PMessage.serializer())
            .filter { it.value.groupId == groupId && !it.value.from.contentEquals(context.clientSession.publicKey) }
        // One receipt is sent per stored message from another sender, not only the newest.
        messages.forEach { stored ->
            context.clientSession.sendEncryptedToTenant(
                groupId,
                groupId,
                ReadReceipt.serializer(),
                ReadReceipt(readUpTo = stored.value.id),
            )
        }
    }

    suspend fun saveReadMark(groupId: BinaryData, atMs: Long) {
        withStore<Unit> { store ->
            // Only move the stored mark forward, never back
            store.update("zetr.read_marks", readMarkName(groupId), Long.serializer()) { current ->
                if (atMs > (current ?: 0L)) atMs else current
            }
        }
    }

    suspend fun retryFailedMessage(groupId: BinaryData, messageId: BinaryData) = withStore { store ->
        val stored = store.list(CHATS_PAGES, MESSAGE_PREFIX, P2PMessage.serializer())
            .map { it.value }
            .firstOrNull { it.groupId == groupId && it.id == messageId }
            ?: error("message not found")
        // Pending is stored before sending, so an interrupted send leaves the message Pending
        // rather than failed.
        val updated = stored.copy(status = MessageStatus.Pending)
        store.put(CHATS_PAGES, messageName(groupId, stored.sentAtMs, stored.id), P2PMessage.serializer(), updated)
        val sent = context.clientSession.sendToTenant(groupId, groupId, ZePackage.serializer(), updated)
        // The same key is rebuilt from unchanged sentAtMs and id, so this overwrites the pending
        // record with the send outcome.
        store.put(CHATS_PAGES, messageName(groupId, stored.sentAtMs, stored.id), P2PMessage.serializer(), updated.copy(status = sent.messageStatus()))
    }
}
