package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import selnero.Group
import selnero.GroupMessageStatus
import selnero.messengerSenderDisplayNameMetadata
import selnero.messengerWireMetadata

class MessengerSyncService(
    internal val context: MessengerSyncContext,
) {
    companion object

    /**
     * Serializes drains so two concurrent calls cannot publish the same queued entry twice or race
     * on its pending list.
     */
    private val drainOutboxMutex = Mutex()

    /**
     * Publishes every queued outbox message to its pending recipients and updates the
     * message status. Returns true when at least one entry changed.
     */
    suspend fun drainOutbox(): Boolean = drainOutboxMutex.withLock {
        yield()
        // Any failure is logged and reported as false (nothing changed).
        runCatching {
            withStore { store ->
                val groupsRepository = GroupsRepository(store)
                val messages = MessagesRepository(store)
                val outbox = GroupOutboxRepository(store)
                val entries = outbox.loadQueued()
                val groupsById = groupsRepository.loadGroups().associateBy { it.groupId }
                var drainedAnything = false
                if (entries.isEmpty()) {
                    trace("drain-outbox skip-empty")
                    return@withStore false
                }
                trace("drain-outbox start queued=${entries.size}")
                for (initialEntry in entries) {
                    yield()
                    var entry = initialEntry
                    val message = entry.message
                    val group = groupsById[message.groupId]
                    trace(
                        "drain-outbox entry message=${message.messageId.toHex().take(8)} " +
                            "group=${message.groupId.toHex().take(8)} pending=${entry.pendingRecipientIds.size} " +
                            "status=${message.status}",
                    )
                    if (message.status == GroupMessageStatus.FAILED) {
                        trace("drain-outbox skip-failed message=${message.messageId.toHex().take(8)}")
                        continue
                    }
                    // With no recipients left, the message goes straight to SENT without
                    // publishing.
                    if (entry.pendingRecipientIds.isEmpty()) {
                        store.transaction {
                            drainOutboxMarkSent(outbox, message, messages, entry)
                        }
                        // The local store is promoted only after the transaction has run.
                        context.localDataStore?.promoteMessageStatus(message.groupId, message.messageId, GroupMessageStatus.SENT)
                        drainedAnything = true
                        trace("drain-outbox mark-sent-empty message=${message.messageId.toHex().take(8)}")
                        continue
                    }

                    // Iterates a snapshot because entry is reassigned inside the loop.
                    for (recipientBinaryData in entry.pendingRecipientIds.toList()) {
                        yield()
                        val recipientPrincipalId = recipientBinaryData.value
                        // P2P and unknown groups send no group id. Only P2P messages carry the
                        // owner's display name.
                        val wireRecipientGroupId = if (group == null || isP2pGroup(group)) null else group.groupId
                        val isP2pGroup = group != null && isP2pGroup(group)
                        // A blank or whitespace-only group name is sent as null.
                        val wireGroupName = group?.name?.trim()?.takeIf { it.isNotEmpty() }
                        val bodyWithGroupId = message.body.copy(
                            metadata = message.body.metadata +
                                messengerWireMetadata(
                                    groupId = wireRecipientGroupId,
                                    groupName = wireGroupName,
                                    memberSnapshot = buildRecipientMemberSnapshot(group, recipientBinaryData),
                                ) +
                                messengerSenderDisplayNameMetadata(
                                    senderDisplayName = if (isP2pGroup) context.ownerDisplayName else null,
                                ),
                        )
                        trace(
                            "drain-outbox publish-attempt message=${message.messageId.toHex().take(8)} " +
                                "recipient=${recipientPrincipalId.toHex().take(8)}",
                        )
                        // A timeout or publish error becomes a failed result here instead of
                        // aborting the whole drain.
                        val publishResult = runCatching {
                            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                                publishToRecipient(recipientPrincipalId, bodyWithGroupId)
                            }
                        }
                        if (publishResult.isSuccess) {
                            trace(
                                "drain-outbox publish-ok message=${message.messageId.toHex().take(8)} " +
                                    "recipient=${recipientPrincipalId.toHex().take(8)}",
                            )
                            // Counted on the current entry, which shrinks after each success, so
                            // only the final remaining recipient marks the message sent.
                            val isLast = entry.pendingRecipientIds.size == 1
                            store.transaction {
                                drainOutboxPublished(outbox, message, recipientPrincipalId, isLast, messages, entry)
                            }
                            // Keeps the local copy in step with what was stored, so the next
                            // isLast check and the entry passed to the store see only the
                            // recipients still pending.
                            entry = entry.copy(
                                pendingRecipientIds = entry.pendingRecipientIds.filterNot { it.value == recipientPrincipalId },
                            )
                            if (isLast) {
                                trace("drain-outbox delivered-to-all message=${message.messageId.toHex().take(8)}")
                                context.localDataStore?.promoteMessageStatus(message.groupId, message.messageId, GroupMessageStatus.SENT)
                            }
                            drainedAnything = true
                            continue
                        }
                        trace(
                            "drain-outbox publish-failed message=${message.messageId.toHex().take(8)} " +
                                "recipient=${recipientPrincipalId.toHex().take(8)} " +
                                "error=${publishResult.exceptionOrNull()?.message}",
                        )
                        store.transaction {
                            drainOutboxPublishFailed(outbox, message, publishResult, messages, entry)
                        }
                        context.localDataStore?.promoteMessageStatus(message.groupId, message.messageId, GroupMessageStatus.FAILED)
                        // Stops at the first failed recipient, so the rest are not tried on this
                        // pass. The message is marked FAILED, and line 49 skips it on later
                        // drains.
                        break
                    }
                }
                trace("drain-outbox end changed=$drainedAnything")
                drainedAnything
            }
        }.onFailure { error ->
            trace("drain-outbox failed error=${error.message}")
        }.getOrDefault(false)
    }

    suspend fun upsertGroupToServer(group: Group) {
        withStore { store ->
            upsertGroupBlock(group, store)
        }
    }

}
