/*
 * Sends, receives and reconciles messenger traffic for one owner, keeping a shared personal store
 * and an optional device-local store in step. Outgoing text goes either through
 * appendOutgoingMessage, or through prepareOutgoing, publishDraft and persistFailedRecipients in
 * that order, and drainOutbox later publishes to queued recipients. Inbound blocks passed to
 * persistInboundDelivery are filtered by port, decoded and handed to the message, ack,
 * read-receipt and group-info handlers. All store work runs through withStore, which serializes it
 * on storeLock and retries once after a recoverable connection failure, while drainOutboxMutex
 * keeps drainOutbox and reconcileLocalState from overlapping. After close the store cannot be
 * reopened.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Attachment
import selnero.Group
import selnero.GroupId
import selnero.GroupInfoRequest
import selnero.GroupInfoSnapshot
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageAck
import selnero.MessageBody
import selnero.MessageId
import selnero.P2PMessage
import selnero.PullBlockMeta
import selnero.ReadReceipt
import selnero.ZePackage
import selnero.activeParticipantIdsExcluding
import selnero.applyInboundMetadataHintForOwner
import selnero.asDirectRoom
import selnero.bootstrapAdminParticipants
import selnero.canAdminister
import selnero.governanceParticipants
import selnero.groupIdFromMetadata
import selnero.groupMembersFromMetadata
import selnero.groupTitleFromMetadata
import selnero.isDirectRoom
import selnero.mergeGroupInfoSnapshotForOwner
import selnero.messengerSenderDisplayNameMetadata
import selnero.messengerWireMetadata
import selnero.p2pGroupIdFor
import selnero.pack
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint
import selnero.withGovernanceParticipants

/**
 * Upper bound for each publish in publishDraft and drainOutbox. On expiry withTimeout throws
 * TimeoutCancellationException, which the surrounding runCatching turns into an ordinary failed
 * recipient. publishTo has no such bound.
 */
internal val MESSENGER_PUBLISH_TIMEOUT = 8.seconds

/**
 * Reads the last request time, stored as a UTF-8 decimal string; a missing key or unparsable text
 * gives null.
 */
internal fun Map<String, BinaryData>.metadataRequestLastAttemptMs(): Long? =
    this["messenger.meta_request.last_attempt_ms"]?.toByteArray()?.decodeToString()?.toLongOrNull()

/**
 * Uses the same encoding as the timestamp; a missing or unparsable count reads as 0.
 */
internal fun Map<String, BinaryData>.metadataRequestAttemptCount(): Int =
    this["messenger.meta_request.attempt_count"]?.toByteArray()?.decodeToString()?.toIntOrNull() ?: 0

/**
 * On equal instants the first argument is returned.
 */
internal fun newerOf(first: Instant, second: Instant): Instant =
    if (first >= second) first else second

/**
 * Decides whether withStore may reset the store and run the block again, by looking for known
 * connection-loss phrases in the error's message and in its direct cause's message. Cancellation
 * is never recoverable, so a cancelled caller is not retried.
 */
internal fun isRecoverableStoreFailure(e: Throwable): Boolean {
    if (e is CancellationException) return false
    val text = buildString {
        e.message?.let { append(it) }
        e.cause?.message?.let {
            // A space separates the two messages so that words at the join cannot run together
            // into a false match.
            if (isNotEmpty()) append(' ')
            append(it)
        }
    }
    // Matching is a case-insensitive substring search, so for example a message reading
    // "Unexpected EOF" qualifies through the last check.
    return text.contains("no more data available", ignoreCase = true) ||
        text.contains("connection is not available: CLOSED", ignoreCase = true) ||
        text.contains("broken pipe", ignoreCase = true) ||
        text.contains("eof", ignoreCase = true)
}

/**
 * Removes both request-tracking keys, so the next maybeRequestGroupInfo starts from zero attempts
 * with no backoff.
 */
fun Map<String, BinaryData>.withoutMetadataRequestState(): Map<String, BinaryData> =
    this - "messenger.meta_request.last_attempt_ms" - "messenger.meta_request.attempt_count"

/**
 * Recorded metadata request attempt count, treated as 0 once the last attempt
 * is at least [resetAfterMs] old.
 */
fun Map<String, BinaryData>.effectiveMetadataRequestAttemptCount(
    nowMs: Long,
    resetAfterMs: Long,
): Int {
    val lastAttempt = metadataRequestLastAttemptMs()
    // Worked example: last attempt at 1,000 ms, now at 604,801,000 ms and a reset of 604,800,000
    // ms give an age equal to the reset, so the count is 0. With no recorded time the stored count
    // is returned as is.
    if (lastAttempt != null && nowMs - lastAttempt >= resetAfterMs) return 0
    return metadataRequestAttemptCount()
}

fun metadataRequestBackoffMs(attemptCount: Int): Long {
    // Clamping keeps the shift from overflowing and makes negative counts behave like 0. Examples:
    // count 0 gives 30,000 ms, count 3 gives 240,000 ms, and count 10 or more gives 30,720,000 ms.
    // The result is also capped at one day.
    val exponent = attemptCount.coerceIn(0, 10)
    return minOf(30_000L shl exponent, 24L * 60L * 60L * 1_000L)
}

/**
 * Overwrites both keys with decimal strings and keeps all other entries; for example attemptedAtMs
 * 1700 and attemptCount 2 store "1700" and "2".
 */
fun Map<String, BinaryData>.withMetadataRequestAttempt(
    attemptedAtMs: Long,
    attemptCount: Int,
): Map<String, BinaryData> = this +
    ("messenger.meta_request.last_attempt_ms" to BinaryData.fromUtf8(attemptedAtMs.toString())) +
    ("messenger.meta_request.attempt_count" to BinaryData.fromUtf8(attemptCount.toString()))

/**
 * Trims and maps a null or blank name to null; for example "  Team " becomes "Team" and "   "
 * becomes null.
 */
fun normalizeGroupName(name: String?): String? {
    return name?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Holds one lazily opened PersonalSelfStore that every operation of this instance shares; call
 * close when the service is no longer needed.
 */
class MessengerSyncService(
    internal val context: MessengerSyncContext,
) {

    /**
     * A short owner prefix added to every trace line, so that the logs of several owners can be
     * told apart.
     */
    private val traceOwner = context.ownerPrincipalId.toHex().take(8)
    /**
     * Held by both drainOutbox and reconcileLocalState, so an outbox drain never runs while groups
     * and read marks are being reconciled.
     */
    private val drainOutboxMutex = Mutex()

    // Serializes all access to the shared personal store.
    private val storeLock = Mutex()

    /**
     * Both fields are read and written only under storeLock. Once storeClosed is set,
     * getSharedStore fails instead of opening a new store.
     */
    private var storeClosed = false
    private var sharedStore: PersonalSelfStore? = null

    /**
     * Single-step send: builds the message and writes it with its recipients through
     * OutgoingMessageStoreBlock, then returns it; this method does not publish anything itself.
     * Text that is blank after trimming returns null without touching the store.
     */
    suspend fun appendOutgoingMessage(groupId: GroupId, text: String): GroupMessage? {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return null

        val now = Clock.System.now()
        val recipients = resolveOutgoingRecipients(groupId)
        trace("append-outgoing group=${groupId.toHex().take(8)} recipients=${recipients.size} recipientIds=${recipients.joinToString { it.toHex().take(8) }}")
        // Status is QUEUED when there is someone to deliver to. With no recipients there is
        // nothing to publish, so the message starts as SENT.
        val message = GroupMessage(
            groupId = groupId,
            senderPrincipalId = context.ownerPrincipalId,
            body = MessageBody(text = trimmed, messageId = MessageId.random(), createdAt = now),
            status = if (recipients.isEmpty()) GroupMessageStatus.SENT else GroupMessageStatus.QUEUED,
            now,
        )

        // The stored copy is given SENT status, while the returned message keeps the status chosen
        // above.
        try {
            withStore(
                OutgoingMessageStoreBlock(
                    message.copy(status = GroupMessageStatus.SENT),
                    recipients,
                )
            )
        } catch (error: Throwable) {
            trace("append-outgoing failed group=${groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} error=${error.message}")
            // When the store write fails, even after withStore's one reset, the result comes from
            // reconcileOutgoingMessage instead of an exception.
            return reconcileOutgoingMessage(groupId = groupId, message = message, recipients = recipients)
        }
        trace("append-outgoing ok group=${groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} status=${message.status}")
        return message
    }

    private suspend fun resolveOutgoingRecipients(groupId: GroupId): List<PrincipalId> =
        resolveOutgoingGroup(groupId).second


    /**
     * Looks the group up at most 21 times, 100 ms apart. A group with other active participants
     * returns them with duplicates removed. A group the owner is not part of returns at once with
     * no recipients. If the owner is in the group but is its only active participant, the lookup
     * keeps retrying; once the attempts run out the result is (null, empty), the same as for an
     * unknown group.
     */
    private suspend fun resolveOutgoingGroup(groupId: GroupId): Pair<Group?, List<PrincipalId>> {
        // Retry briefly while the group is not yet available in the store.
        repeat(21) { attempt ->
            val group = withStore(ResolveOutgoingGroupStore(groupId))
            if (group != null) {
                val recipients = group.activeParticipantIdsExcluding(context.ownerPrincipalId).distinct()
                if (recipients.isNotEmpty()) return Pair(group, recipients)
                val ownerIsMember = group.memberPrincipalIds.any { it == context.ownerPrincipalId }
                val ownerIsParticipant = group.participants.any { it.principalId == context.ownerPrincipalId }
                if (ownerIsMember || ownerIsParticipant) {
                    // Owner belongs to the group but no recipients yet — retry
                } else {
                    return Pair(group, emptyList())
                }
            }
            // No delay follows the last attempt, so the total wait is 20 × 100 ms, about two
            // seconds.
            if (attempt < 20) delay(100)
        }
        return Pair(null, emptyList())
    }


    /**
     * First step of the draft flow; the returned draft goes to publishDraft and then to
     * persistFailedRecipients. Unlike appendOutgoingMessage, it accepts attachments and pull
     * metadata, and it returns null for an unknown group.
     */
    suspend fun prepareOutgoing(
        groupIdInput: GroupId,
        text: String,
        attachment: Attachment? = null,
        pullBlockMeta: PullBlockMeta? = null,
        updateMessageId: MessageId = MessageId.EMPTY,
    ): OutgoingMessageDraft? {
        val trimmed = text.trim()
        // A non-EMPTY updateMessageId marks an edit. An edit may carry blank text, and
        // persistInboundMessage on the receiving side then clears the attachments.
        val isEdit = updateMessageId != MessageId.EMPTY
        if (trimmed.isBlank() && attachment == null && !isEdit) return null

        val now = Clock.System.now()
        val (group, recipients) = resolveOutgoingGroup(groupIdInput)
        if (group == null) {
            // Unknown group: nothing to send.
            trace("prepare-outgoing group=${groupIdInput.toHex().take(8)} NOT FOUND — aborting send")
            return null
        }
        trace("prepare-outgoing group=${groupIdInput.toHex().take(8)} recipients=${recipients.size} recipientIds=${recipients.joinToString { it.toHex().take(8) }}")
        val message = GroupMessage(
            groupId = groupIdInput,
            senderPrincipalId = context.ownerPrincipalId,
            body = MessageBody(
                text = trimmed,
                messageId = MessageId.random(),
                createdAt = now,
                attachments = listOfNotNull(attachment),
                metadata = if (pullBlockMeta != null) {
                    // The pull metadata is packed with WireCodec under the "pull" key, next to the
                    // wire metadata added at publish time.
                    mapOf("pull" to WireCodec.pack(PullBlockMeta.serializer(), pullBlockMeta))
                } else emptyMap(),
                updatesMessageId = updateMessageId,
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

    // Publishes an outgoing draft to each recipient and then to the owner's own principal,
    // reporting the recipients that failed.
    suspend fun publishDraft(draft: OutgoingMessageDraft): List<PrincipalId> {
        // Recipients are published to one after another, so each slow recipient can delay the rest
        // by up to MESSENGER_PUBLISH_TIMEOUT.
        val failedRecipients = mutableListOf<PrincipalId>()
        draft.recipients.forEach { recipientPrincipalId ->
            val rawRecipientPrincipalId = recipientPrincipalId.value
            // Lets other coroutines run and serves as a cancellation point between recipients.
            yield()
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            // Per-recipient metadata. The group id is left out for direct rooms, so the receiver
            // resolves the room from the sender through p2pGroupIdFor. The member list leaves out
            // this recipient. The owner's display name is sent only for direct rooms.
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
            // runCatching also catches the timeout, so a publish that takes longer than eight
            // seconds ends in onFailure and the recipient is reported as failed.
            runCatching {
                trace(
                    "publish-draft start message=${draft.message.messageId.toHex().take(8)} " +
                    "recipient=${rawRecipientPrincipalId.toHex().take(8)}"
                )
                withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                    context.clientSession.publish(
                        ClientBlock(
                            port = 410u,
                            fromPort = 411u,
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
                    // Only recipients whose publish threw an error or timed out are returned; a
                    // publish that returned without throwing counts as a success.
                    failedRecipients += recipientPrincipalId
                }
        }
        // Deliver a copy to the owner's own principal as well.
        runCatching {
            // The self copy carries the group id even for direct rooms, unlike the recipient
            // copies, and its member list leaves out the owner.
            val isP2pDraft = draft.group?.let { isP2pGroup(it) } == true
            trace("publish-draft self-start message=${draft.message.messageId.toHex().take(8)}")
            // A failed self copy is only traced; it never appears in the returned list.
            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                val selfPrincipalId = context.ownerPrincipalId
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
                        port = 410u,
                        fromPort = 411u,
                        recipients = listOf(selfPrincipalId),
                        payload = P2PMessage(wireBody).pack()
                    )
                )
            }
            trace("publish-draft self-ok message=${draft.message.messageId.toHex().take(8)}")
        }.onFailure {
            trace(
                "publish-draft self-failed message=${draft.message.messageId.toHex().take(8)} error=${it.message}"
            )
        }
        return failedRecipients
    }

    /**
     * Saves the outgoing message to the store and merges it into local data when a local store exists.
     * The outcome is reported through a trace line. If saving fails, the message is reconciled with its
     * recipients instead.
     */
    suspend fun persistFailedRecipients(
        draft: OutgoingMessageDraft,
        failedRecipients: List<PrincipalId>,
    ) {
        // allDelivered needs at least one recipient. Worked cases: recipients [A, B] with none
        // failed store SENT; failed [B] stores FAILED; a draft with no recipients keeps its own
        // status, which prepareOutgoing set to SENT.
        val allDelivered = failedRecipients.isEmpty() && draft.recipients.isNotEmpty()
        val draftToStore = when {
            allDelivered -> draft.message.copy(status = GroupMessageStatus.SENT)
            failedRecipients.isNotEmpty() -> draft.message.copy(status = GroupMessageStatus.FAILED)
            else -> draft.message
        }
        // The store write and the local merge share one runCatching, so a failed merge after a
        // successful write also leads to reconciliation.
        runCatching {
            withStore { store ->
                persistDraftTo(store, draftToStore, failedRecipients)
            }
            context.localDataStore?.mergeMessages(
                groupId = draftToStore.groupId,
                messages = listOf(draftToStore),
            )
            trace(
                "persist-draft ok message=${draft.message.messageId.toHex().take(8)} allSent=$allDelivered failed=${failedRecipients.size}",
            )
        }.onFailure { error ->
            trace(
                "persist-draft failed message=${draft.message.messageId.toHex().take(8)} error=${error.message}",
            )
            // Errors from reconciliation are swallowed, so persistFailedRecipients never rethrows a failure
            // from storing or merging.
            runCatching {
                // Passes the failed recipients, or all of the draft's recipients when none failed.
                reconcileOutgoingMessage(
                    groupId = draft.message.groupId,
                    message = draftToStore,
                    recipients = if (failedRecipients.isEmpty()) draft.recipients else failedRecipients,
                )
            }
        }
    }

    /**
     * Publishes every queued outbox message to its pending recipients and updates the
     * message status. Returns true when at least one entry changed.
     */
    suspend fun drainOutbox(): Boolean = drainOutboxMutex.withLock {
        // A cancellation point before any store work begins.
        yield()
        // Any exception from the whole drain, including a store failure that persists after
        // withStore's retry, is traced and reported as false.
        runCatching {
            withStore { store ->
                val groupsRepository = GroupsRepository(store)
                val messages = MessagesRepository(store)
                val outbox = GroupOutboxRepository(store)
                // The queued entries and the group map are loaded once per drain, so groups added
                // during the pass are not seen until the next drain.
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
                    // Entries already marked FAILED are skipped on every drain.
                    if (message.status == GroupMessageStatus.FAILED) {
                        trace("drain-outbox skip-failed message=${message.messageId.toHex().take(8)}")
                        continue
                    }
                    // An entry with nobody left to publish to is marked sent in its own
                    // transaction, and its local copy is promoted to SENT.
                    if (entry.pendingRecipientIds.isEmpty()) {
                        store.transaction {
                            DrainOutboxMarkSent(outbox, message, this@MessengerSyncService, messages, entry)(this)
                        }
                        context.localDataStore?.promoteMessageStatus(message.groupId, message.messageId, GroupMessageStatus.SENT)
                        drainedAnything = true
                        trace("drain-outbox mark-sent-empty message=${message.messageId.toHex().take(8)}")
                        continue
                    }

                    // Iterates over a snapshot of the pending list, because entry is reassigned
                    // below after each success.
                    for (recipientPrincipalId in entry.pendingRecipientIds.toList()) {
                        yield()
                        val rawRecipientPrincipalId = recipientPrincipalId.value
                        // The wire metadata matches publishDraft: a group id only for groups that
                        // are not direct rooms, a member list without the recipient, and a display
                        // name only for direct rooms. When the group is missing, neither an id nor
                        // a title is sent.
                        val wireRecipientGroupId = if (group == null || isP2pGroup(group)) null else group.groupId
                        val isP2pGroup = group != null && isP2pGroup(group)
                        val wireGroupName = group?.name?.trim()?.takeIf { it.isNotEmpty() }
                        val bodyWithGroupId = message.body.copy(
                            metadata = message.body.metadata +
                                messengerWireMetadata(
                                    groupId = wireRecipientGroupId,
                                    groupTitle = wireGroupName,
                                    memberPrincipalIds = buildRecipientMemberSnapshot(group, recipientPrincipalId),
                                ) +
                                messengerSenderDisplayNameMetadata(
                                    senderDisplayName = if (isP2pGroup) context.ownerDisplayName else null,
                                ),
                        )
                        trace(
                            "drain-outbox publish-attempt message=${message.messageId.toHex().take(8)} " +
                                "recipient=${rawRecipientPrincipalId.toHex().take(8)}",
                        )
                        // publishWireBody runs under the same eight-second limit; a timeout is
                        // caught here and handled as a failed publish.
                        val publishResult = runCatching {
                            withTimeout(MESSENGER_PUBLISH_TIMEOUT) {
                                publishWireBody(rawRecipientPrincipalId, bodyWithGroupId)
                            }
                        }
                        if (publishResult.isSuccess) {
                            trace(
                                "drain-outbox publish-ok message=${message.messageId.toHex().take(8)} " +
                                    "recipient=${rawRecipientPrincipalId.toHex().take(8)}",
                            )
                            // isLast is judged from the entry's current pending list, which
                            // shrinks after each success. Example: with pending [A, B, C], after A
                            // and B succeed the list is [C], so C's success passes isLast as true
                            // and promotes the message to SENT.
                            val isLast = entry.pendingRecipientIds.size == 1
                            store.transaction {
                                DrainOutboxMarkRecipientSent(outbox, message, rawRecipientPrincipalId, isLast, this@MessengerSyncService, messages, entry)(this)
                            }
                            // Keeps the local entry in step with what the transaction recorded, so
                            // the next recipient's isLast check and the mark-failed step see the
                            // reduced list.
                            entry = entry.copy(
                                pendingRecipientIds = entry.pendingRecipientIds.filterNot { it.value == rawRecipientPrincipalId },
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
                                "recipient=${rawRecipientPrincipalId.toHex().take(8)} " +
                                "error=${publishResult.exceptionOrNull()?.message}",
                        )
                        // The failure is recorded in a transaction together with the entry as it
                        // stands, and then the local copy is promoted to FAILED.
                        store.transaction {
                            DrainOutboxMarkFailed(outbox, message, publishResult, this@MessengerSyncService, messages, entry)(this)
                        }
                        context.localDataStore?.promoteMessageStatus(message.groupId, message.messageId, GroupMessageStatus.FAILED)
                        // Stops at the first failed recipient, so the rest are not tried on this
                        // pass. The message is marked FAILED, and the FAILED check above skips it on later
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

    /**
     * Writes the group directly to the store without taking drainOutboxMutex, so it only waits for
     * storeLock.
     */
    suspend fun upsertGroupToServer(group: Group) {
        withStore { store ->
            GroupsRepository(store).upsertGroup(group)
        }
    }

    /**
     * Brings the shared store and the local data store into agreement, then runs
     * reconcileGroupChanged for every group in its own transaction, and returns true when any
     * group changed. The whole pass runs inside one withStore call, so storeLock is held until it
     * ends, and it runs under drainOutboxMutex, so no drain interleaves. Without a local data
     * store, only the per-group reconciliation runs.
     */
    @OptIn(kotlin.time.ExperimentalTime::class)
    suspend fun reconcileLocalState(): Boolean = drainOutboxMutex.withLock {
        yield()
        withStore { store ->
        val groupsRepo = GroupsRepository(store)
        val messagesRepo = MessagesRepository(store)
        // Mutable because healed groups are added or replaced in place, and the read-mark and
        // reconcile loops that follow must see those versions.
        val serverGroups = groupsRepo.loadGroups().toMutableList()

        // Heal: push groups that only the local store knows about to the server.
        val localDs = context.localDataStore
        if (localDs != null) {
            val localGroups = localDs.loadGroups().associateBy { it.groupId }
            if (localGroups.isNotEmpty()) {
                for (lg in localGroups.values) {
                    yield()
                    // A local group that the server lacks is uploaded. It joins serverGroups only
                    // if the upload succeeded; a failure is traced and the group is skipped.
                    val serverHas = serverGroups.any { it.groupId == lg.groupId }
                    if (!serverHas) {
                        runCatching {
                            groupsRepo.upsertGroup(lg)
                        }
                            .onSuccess {
                                serverGroups.add(lg)
                                trace("reconcile groups-healed-from-local group=${lg.groupId.toHex().take(8)}")
                            }
                            .onFailure { e -> trace("reconcile groups-heal-failed group=${lg.groupId.toHex().take(8)} error=${e.message}") }
                    }
                }
            }
            for (index in serverGroups.indices) {
                yield()
                val serverGroup = serverGroups[index]
                // Applies the local direct peer display-name hint to the server copy. When that
                // changes the group, the server is updated, and the list entry is replaced only if
                // the update succeeded.
                val healedDirectTitleGroup = serverGroup.withLocalDirectPeerDisplayNameHintFrom(localGroups[serverGroup.groupId])
                if (healedDirectTitleGroup != serverGroup) {
                    runCatching {
                        groupsRepo.upsertGroup(healedDirectTitleGroup)
                    }
                        .onSuccess {
                            serverGroups[index] = healedDirectTitleGroup
                            trace("reconcile groups-healed-direct-name-hint group=${healedDirectTitleGroup.groupId.toHex().take(8)}")
                        }
                        .onFailure { e -> trace("reconcile groups-heal-direct-name-hint-failed group=${healedDirectTitleGroup.groupId.toHex().take(8)} error=${e.message}") }
                }
                // Reads the entry back, which is the healed copy if the upload succeeded and the
                // original otherwise, and pushes it to the local store when the two differ. Errors
                // from the local upsert are ignored.
                val merged = serverGroups[index]
                val localGroup = localGroups[merged.groupId]
                if (localGroup != merged) {
                    runCatching { localDs.upsertGroupFromServer(merged) }
                }
            }

            // Sync readMarks: merge store-persisted marks with local-db marks.
            for (group in serverGroups) {
                yield()
                // A failed or empty load counts as 0, and the same holds for the local mark.
                val serverReadMark = runCatching {
                    store.load("zetr.read_marks", readMarkName(group.groupId), Long.serializer())
                }.getOrNull() ?: 0L
                val localReadMark = runCatching {
                    localDs.lastReadAtMs(group.groupId)
                }.getOrNull() ?: 0L
                // Worked example: a server mark of 500 and a local mark of 800 give 800, so only
                // the server is raised; when both are 0 nothing is written.
                val newestReadMark = maxOf(serverReadMark, localReadMark)
                if (newestReadMark > 0L) {
                    // keep both stores aligned to the newest known read cursor
                    if (localReadMark < newestReadMark) {
                        runCatching { localDs.updateLastReadAtMs(group.groupId, newestReadMark) }
                    }
                    if (serverReadMark < newestReadMark) {
                        runCatching {
                            // The update re-reads the stored value and raises it only if it is
                            // still lower, so a mark written meanwhile by another path is never
                            // lowered.
                            store.update("zetr.read_marks", readMarkName(group.groupId), Long.serializer()) { current ->
                                val safeCurrent = current ?: 0L
                                if (newestReadMark > safeCurrent) newestReadMark else current
                            }
                        }
                    }
                }
            }
        }

        var changed = false
        // One timestamp is shared by every group in this pass.
        val nowMs = Clock.System.now().toEpochMilliseconds()
        for (group in serverGroups) {
            yield()
            // Each group gets its own transaction; changed becomes true if any of them reports a
            // change.
            val groupChanged = store.transaction {
                reconcileGroupChanged(this, store, messagesRepo, group, this@MessengerSyncService, localDs, nowMs)
            }
            if (groupChanged) {
                changed = true
            }
        }
        changed
        }
    }

    /**
     * Marks the service closed and detaches the store under storeLock, then closes the store
     * outside the lock and ignores close failures. Calls after this fail in getSharedStore, and a
     * second close finds no store.
     */
    suspend fun close() {
        val storeToClose = storeLock.withLock {
            storeClosed = true
            sharedStore.also { sharedStore = null }
        }
        runCatching { storeToClose?.close() }
        trace("close")
    }

    /**
     * Returns false for blocks that are not messenger traffic, that fail to decode or that carry
     * an unhandled payload type. Read receipts and group-info messages always count as handled,
     * while message and ack handling report their own result. The whole dispatch holds storeLock.
     */
    suspend fun persistInboundDelivery(delivered: DeliveredClientBlock): Boolean = withStore { store ->
        if (!isMessengerInbound(delivered.block)) {
            return@withStore false
        }
        val sender = delivered.block.from
        // A decode failure is traced and leaves payload null, which falls through to false below.
        val decoded = runCatching { WireCodec.unpack(ZePackage.serializer(), delivered.block.payload) }
        decoded.exceptionOrNull()?.let { error ->
            trace("inbound decode-failed block=${delivered.blockId.toHex().take(8)} sender=${sender.toHex().take(8)} error=${error.message}")
        }
        val payload = decoded.getOrNull()
        trace("inbound delivery block=${delivered.blockId.toHex().take(8)} sender=${sender.toHex().take(8)} payload=${payload?.let { it::class.simpleName } ?: "unknown"}")
        when (payload) {
            is P2PMessage -> persistInboundMessage(store, sender, payload)
            is MessageAck -> applyMessageAck(store, sender, payload)
            is ReadReceipt -> { applyReadReceipt(store, sender, payload); true }
            is GroupInfoRequest -> { handleGroupInfoRequest(store, sender, payload); true }
            is GroupInfoSnapshot -> { applyGroupInfoSnapshot(store, sender, payload); true }
            else -> false
        }
    }

    /**
     * Suspends for as long as the session's incoming flow keeps emitting, and hands the flow to
     * CollectIncomingCollector together with onAccepted.
     */
    suspend fun collectIncoming(onAccepted: suspend (DeliveredClientBlock) -> Unit) {
        context.clientSession.incoming.collect(CollectIncomingCollector(this, onAccepted))
    }

    suspend fun markGroupMessagesRead(groupId: GroupId): Boolean = withStore { store ->
        markGroupMessagesReadIn(store, groupId)
    }

    /**
     * Example: a stored mark of 1,000 with atMs 900 stays 1,000, while atMs 1,200 replaces it. A
     * missing mark is treated as 0.
     */
    suspend fun saveReadMark(groupId: GroupId, atMs: Long) {
        withStore<Unit> { store ->
            // Only move the stored mark forward, never back
            store.update("zetr.read_marks", readMarkName(groupId), Long.serializer()) { current ->
                if (atMs > (current ?: 0L)) atMs else current
            }
        }
    }

    /**
     * Runs RetryFailedMessageBlock as a single store transaction and returns its result.
     */
    suspend fun retryFailedMessage(groupId: GroupId, messageId: MessageId): GroupMessage? = withStore { store ->
        store.transaction(RetryFailedMessageBlock(store, groupId, messageId, this@MessengerSyncService))
    }

    // Resolves the group of an inbound message: the group named in its metadata, or else the
    // direct room with the sender. A group that is not known yet is created and stored.
    private suspend fun ensureInboundGroup(
        groups: GroupsRepository,
        sender: PrincipalId,
        body: MessageBody,
    ): Group {
        // A group id in the metadata names a shared group. Without one, the message belongs to the
        // direct room with the sender.
        val inboundGroupId = body.groupIdFromMetadata()
        if (inboundGroupId != null) {
            val existing = groups.findGroup(inboundGroupId)
            if (existing != null) {
                // A known group gets the sender's title and member hints merged for the owner. The
                // result is returned, not written here, and persistInboundMessage stores it only
                // when it appends a new message.
                return existing.applyInboundMetadataHintForOwner(
                    ownerPrincipalId = context.ownerPrincipalId,
                    senderPrincipalId = sender,
                    hintedName = body.groupTitleFromMetadata(),
                    hintedParticipantPrincipalIds = body.groupMembersFromMetadata(),
                    hintedAt = body.createdAt,
                )
            }

            val metadataMembers = body.groupMembersFromMetadata()
            // Members come from the metadata, or are just the sender when none were hinted. The
            // owner is then added before admins are bootstrapped, with the sender recorded as the
            // updater.
            val initialParticipants =
                metadataMembers
                    .ifEmpty { listOf(sender) }
                    .distinct()
            // The title timestamp and author are set only when a non-blank title was provided.
            val providedTitle = normalizeGroupName(body.groupTitleFromMetadata())
            val created =
                Group(
                    groupId = inboundGroupId,
                    name = providedTitle,
                    metadataUpdatedAt = if (providedTitle != null) body.createdAt else null,
                    metadataUpdatedBy = if (providedTitle != null) sender else null,
                    createdAt = body.createdAt,
                    updatedAt = body.createdAt,
                ).withGovernanceParticipants(
                    ownerPrincipalId = context.ownerPrincipalId,
                    updatedParticipants =
                        bootstrapAdminParticipants(
                            principalIds = initialParticipants + context.ownerPrincipalId,
                            updatedAt = body.createdAt,
                            updatedBy = sender,
                        ),
                )
            // A newly created group is saved to the store and, when present, to the local data
            // store before the message is appended.
            groups.upsertGroup(created)
            context.localDataStore?.upsertGroupFromServer(created)
            return created
        }

        val p2pId = p2pGroupIdFor(context.ownerPrincipalId, sender)
        val existing = groups.findGroup(p2pId)
        if (existing != null) {
            // An existing direct room stays nameless and is marked as a direct room, and its
            // updatedAt moves forward to the message time when that is later. As in the shared
            // branch, it is not written here.
            val updated = existing.copy(name = null, updatedAt = newerOf(existing.updatedAt, body.createdAt)).asDirectRoom()
            return updated.withDirectPeerDisplayNameHint(body.senderDisplayNameFromMetadata())
        }
        val created =
            Group(
                groupId = p2pId,
                name = null,
                createdAt = body.createdAt,
                updatedAt = body.createdAt,
            )
        // A new direct room has the owner and the sender as bootstrapped participants and takes
        // the sender's display name as a hint.
        val provisioned =
            created
                .withGovernanceParticipants(
                    ownerPrincipalId = context.ownerPrincipalId,
                    updatedParticipants =
                        bootstrapAdminParticipants(
                            principalIds = listOf(context.ownerPrincipalId, sender),
                            updatedAt = body.createdAt,
                            updatedBy = sender,
                        ),
                ).asDirectRoom()
        val hinted = provisioned.withDirectPeerDisplayNameHint(body.senderDisplayNameFromMetadata())
        groups.upsertGroup(hinted)
        context.localDataStore?.upsertGroupFromServer(hinted)
        return hinted
    }

    /**
     * The member list sent to a recipient: every distinct active participant except that
     * recipient, or an empty list for a null group.
     */
    private fun buildRecipientMemberSnapshot(group: Group?, recipientPrincipalId: PrincipalId): List<PrincipalId> =
        group
            ?.activeParticipantIdsExcluding(recipientPrincipalId)
            .orEmpty()
            .distinct()

    /**
     * A group counts as a direct room when it is flagged as one, or when it has exactly one other
     * active participant, no invite codes, and the id that p2pGroupIdFor derives for the owner and
     * that participant.
     */
    private fun isP2pGroup(group: Group): Boolean =
        group.isDirectRoom() || (
            group.activeParticipantIdsExcluding(context.ownerPrincipalId).size == 1 &&
                group.inviteCodes.isEmpty() &&
                group.groupId == p2pGroupIdFor(
                    context.ownerPrincipalId,
                    group.activeParticipantIdsExcluding(context.ownerPrincipalId).single(),
                )
        )

    // Runs the block against the shared store under storeLock, so two callers' store work never
    // interleaves; on a recoverable store failure the store is reset once and the block is run
    // again.
    private suspend fun <T> withStore(block: suspend (PersonalSelfStore) -> T): T {
        // attempts starts at 0 and the retry check requires attempts <= 0, so the block runs at
        // most twice. Example: the first run fails with "broken pipe", the store is reset and
        // reopened, and any failure on the second run is rethrown.
        var attempts = 0
        while (true) {
            // The store is fetched under storeLock, and the lock is released before the block
            // takes it again. A kotlinx Mutex is not reentrant, so a block must never call
            // withStore or getSharedStore itself.
            val store = getSharedStore()
            try {
                return storeLock.withLock { block(store) }
            } catch (t: Throwable) {
                if (isRecoverableStoreFailure(t) && attempts <= 0) {
                    trace("store-reset reason=${t.message}")
                    // Resetting drops the store, so the next loop iteration opens a fresh one
                    // through getSharedStore.
                    resetSharedStore()
                    attempts += 1
                    continue
                }
                throw t
            }
        }
    }

    // Opens the shared personal store on first use and keeps it until reset or close.
    private suspend fun getSharedStore(): PersonalSelfStore =
        storeLock.withLock {
            // Throws IllegalStateException after close. Its message matches none of the
            // recoverable phrases, so withStore rethrows it.
            check(!storeClosed) { "messenger sync service is closed" }
            // Opens the store with storeSession, which can differ from the publishing session, and
            // only when no store is cached.
            sharedStore ?: PersonalSelfStore(
                session = context.storeSession,
                ownerPrincipalId = context.ownerPrincipalId,
                ownerSigningKey = context.ownerSigningKey,
                vaultId = context.vaultId,
                serviceResponseSignerId = context.serviceResponseSignerId,
            ).also {
                sharedStore = it
                trace("store-open")
            }
        }

    // Drops the shared store and closes it outside the lock, ignoring close failures.
    private suspend fun resetSharedStore() {
        val oldStore =
            storeLock.withLock {
                // The store is detached under the lock, so the next getSharedStore call opens a
                // new store instead of reusing the old one.
                sharedStore.also { sharedStore = null }
            }
        // Closing happens outside the lock, and its errors are ignored because the store has
        // already been detached.
        runCatching { oldStore?.close() }
    }

    // Resolves the group for a received message, stores the message (or applies an edit),
    // mirrors it to the local data store and acknowledges it to the sender.
    private suspend fun persistInboundMessage(
        store: PersonalSelfStore,
        sender: PrincipalId,
        payload: P2PMessage,
    ): Boolean {
        // Copies the owner sent to itself, such as publishDraft's self copy, arrive with the owner
        // as sender. They skip the preview, are stored as SENT and are never acknowledged.
        val isSelfSent = sender == context.ownerPrincipalId
        if (!isSelfSent) {
            // The preview hook runs before the group is resolved or anything is stored. Its group
            // id comes from the metadata or is derived for the direct room, so the hook may see
            // messages that later turn out to be duplicates or edits.
            context.onEarlyMessagePreview?.let { callback ->
                val transientGroup = payload.body.groupIdFromMetadata()
                    ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
                callback(
                    GroupMessage(
                        groupId = transientGroup,
                        senderPrincipalId = sender,
                        body = payload.body,
                        status = GroupMessageStatus.RECEIVED,
                        receivedAt = Clock.System.now(),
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
        // An edit applies only when the target exists in the resolved group and was sent by the
        // same sender; otherwise nothing changes. Either way the delivery counts as handled, no
        // ack is sent and the local data store is not touched.
        if (updatesMessageId != MessageId.EMPTY) {
            store.transaction {
                val target = messagesRepository.findMessage(this, resolvedGroup.groupId, updatesMessageId)
                if (
                    target != null &&
                    target.groupId == resolvedGroup.groupId &&
                    target.senderPrincipalId == sender
                ) {
                    val editedText = payload.body.text
                    // Empty text with no attachments reads as deleted-for-everyone.
                    messagesRepository.updateMessage(this, resolvedGroup.groupId, updatesMessageId) { stored ->
                        stored.copy(
                            body = stored.body.copy(
                                text = editedText,
                                attachments = if (editedText.isEmpty()) emptyList() else stored.body.attachments,
                            ),
                            editedAt = payload.body.createdAt,
                        )
                    }
                }
            }
            return true
        }
        // updatedAt only moves forward, so a message older than the group's last update leaves it
        // unchanged.
        val updatedGroup = resolvedGroup.copy(
            updatedAt = newerOf(resolvedGroup.updatedAt, payload.body.createdAt),
        )
        val inboundMessage = GroupMessage(
            groupId = resolvedGroup.groupId,
            senderPrincipalId = sender,
            body = payload.body,
            status = if (isSelfSent) GroupMessageStatus.SENT else GroupMessageStatus.RECEIVED,
            receivedAt = Clock.System.now(),
        )
        // The duplicate check and the append share one transaction, so a redelivered message id is
        // appended at most once.
        val appended = store.transaction {
            if (messagesRepository.findMessage(this, resolvedGroup.groupId, inboundMessage.body.messageId) != null) {
                return@transaction false
            }
            messagesRepository.append(this, inboundMessage)
            groupsRepository.upsertGroup(updatedGroup)
            true
        }
        if (appended) {
            context.localDataStore?.appendMessage(inboundMessage)
            context.localDataStore?.upsertGroupFromServer(updatedGroup)
            if (!isSelfSent) {
                // Group-info requests and acks go out only for new messages from others, after the
                // local copies have been written.
                maybeRequestGroupInfo(groupsRepository, updatedGroup, sender, payload.body)
                sendMessageAck(sender, payload.body.messageId, resolvedGroup.groupId)
            }
        } else {
            trace(
                "inbound duplicate group=${resolvedGroup.groupId.toHex().take(8)} " +
                    "message=${payload.body.messageId.toHex().take(8)}",
            )
            // A duplicate from someone else is still acknowledged. A self-sent duplicate is
            // instead appended to the local data store.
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
        return true
    }

    /**
     * Answers only for a known group, and only when the requester can administer it. The reply is
     * a snapshot of the title, icon, governance participants and members, published directly back
     * to the requester.
     */
    private suspend fun handleGroupInfoRequest(store: PersonalSelfStore, sender: PrincipalId, request: GroupInfoRequest) {
        val groups = GroupsRepository(store)
        val group = groups.findGroup(request.groupId) ?: return
        if (!group.canAdminister(sender)) return
        trace("group-info request sender=${sender.toHex().take(8)} group=${request.groupId.toHex().take(8)}")
        val snapshot = GroupInfoSnapshot(
            groupId = group.groupId,
            name = group.name,
            icon = group.icon,
            metadataUpdatedAt = group.metadataUpdatedAt,
            metadataUpdatedBy = group.metadataUpdatedBy,
            participants = group.governanceParticipants(),
            memberPrincipalIds = group.memberPrincipalIds,
        )
        publishTo(sender, snapshot)
    }

    private suspend fun applyGroupInfoSnapshot(store: PersonalSelfStore, sender: PrincipalId, snapshot: GroupInfoSnapshot) {
        val groups = GroupsRepository(store)
        val existing = groups.findGroup(snapshot.groupId)
        // A snapshot for an unknown group is accepted from any sender; for a known group, the
        // sender must be able to administer it.
        if (existing != null && !existing.canAdminister(sender)) return
        trace(
            "group-info snapshot sender=${sender.toHex().take(8)} group=${snapshot.groupId.toHex().take(8)} participants=${snapshot.participants.size}"
        )
        val merged = mergeGroupInfoSnapshotForOwner(
            existing = existing,
            ownerPrincipalId = context.ownerPrincipalId,
            senderPrincipalId = sender,
            snapshot = snapshot,
            receivedAt = Clock.System.now(),
        )
        // The stored extension data comes from the existing group, or is empty for a new group,
        // with the request-tracking keys removed so that later requests start fresh.
        groups.upsertGroup(
            merged.copy(extensionData = existing?.extensionData.orEmpty().withoutMetadataRequestState())
        )
    }

    /**
     * Runs ReconcileOutgoingMessageStore in its own withStore call, so it must not be called from
     * inside another store block.
     */
    private suspend fun reconcileOutgoingMessage(
        groupId: GroupId,
        message: GroupMessage,
        recipients: List<PrincipalId>,
    ): GroupMessage? = withStore(ReconcileOutgoingMessageStore(groupId, message, recipients, this))

    private suspend fun maybeRequestGroupInfo(
        groups: GroupsRepository,
        group: Group,
        sender: PrincipalId,
        message: MessageBody,
    ) {
        // Only groups named in the message metadata qualify, and only when the resolved group is
        // that group, so direct rooms never send requests.
        val inboundGroupId = message.groupIdFromMetadata() ?: return
        if (group.groupId != inboundGroupId) return
        // There is nothing to ask for once the group has both an icon and a non-blank name.
        if (group.icon != null && !group.name.isNullOrBlank()) return
        val now = Clock.System.now().toEpochMilliseconds()
        val lastAttemptMs = group.extensionData.metadataRequestLastAttemptMs()
        // attempts older than one week are not counted
        val attemptCount = group.extensionData.effectiveMetadataRequestAttemptCount(
            nowMs = now,
            resetAfterMs = 604_800_000L,
        )
        // Worked example: two counted attempts, the last one 90,000 ms ago, give a backoff of
        // 120,000 ms, so no request is sent yet; at 120,000 ms or more the third request goes out.
        // Eight counted attempts stop requests until the one-week reset applies.
        if (attemptCount >= 8) return
        if (lastAttemptMs != null && now - lastAttemptMs < metadataRequestBackoffMs(attemptCount)) return
        trace("group-info request-attempt sender=${sender.toHex().take(8)} group=${group.groupId.toHex().take(8)} attempt=${attemptCount + 1}")
        val payload = GroupInfoRequest(groupId = group.groupId)
        val delivered = publishTo(sender, payload)
        // The attempt is recorded only after a successful publish, so a failed publish neither
        // counts as an attempt nor starts a backoff.
        if (!delivered) return
        groups.upsertGroup(
            group.copy(
                extensionData = group.extensionData.withMetadataRequestAttempt(
                    now,
                    (attemptCount + 1).coerceAtMost(8),
                )
            )
        )
    }

    /**
     * Returns whether publish completed without throwing; unlike publishDraft and drainOutbox,
     * this path has no timeout. Blocks go out on port 410 from port 411, the pair that
     * isMessengerInbound accepts on the receiving side.
     */
    private suspend fun publishTo(recipient: PrincipalId, payload: ZePackage): Boolean {
        val result = runCatching {
            trace("publish type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}")
            context.clientSession.publish(
                ClientBlock(
                    // messenger push service and notification item types
                    port = 410u,
                    fromPort = 411u,
                    recipients = listOf(recipient),
                    payload = payload.pack(),
                )
            )
        }
        result.onSuccess { trace("publish-ok type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}") }
            .onFailure {
                trace(
                    "publish-failed type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)} error=${it.message}"
                )
            }
        return result.isSuccess
    }

    private suspend fun sendMessageAck(
        recipient: PrincipalId,
        messageId: MessageId,
        groupId: GroupId,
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

    /**
     * Moves one of the owner's own messages to a new status within the given transaction, and
     * returns true only when it did. Statuses only advance: SENT comes from QUEUED, SENDING or
     * FAILED; DELIVERED also from SENT; READ also from DELIVERED. Example: a stored DELIVERED
     * message is left alone when SENT arrives. Any other target status applies whenever it differs
     * from the stored one.
     */
    internal suspend fun promoteOutgoingMessageStatus(
        transaction: PersonalSelfStore.Transaction,
        messages: MessagesRepository,
        groupId: GroupId,
        messageId: MessageId,
        status: GroupMessageStatus,
        pageIndexHint: Long? = null,
    ): Boolean {
        // pageIndexHint is passed through to both the lookup and the replace.
        val stored = messages.findMessage(transaction, groupId, messageId, pageIndexHint) ?: return false
        // Messages from other senders are never changed here.
        if (stored.senderPrincipalId != context.ownerPrincipalId) return false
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

    /**
     * Read marks are keyed in the "zetr.read_marks" namespace by the base64url form of the raw
     * group id bytes, which both saveReadMark and reconcileLocalState use.
     */
    internal fun readMarkName(groupId: GroupId): String =
        groupId.value.toByteArray().encodeToBase64Url()

    // accepts blocks sent to port 411, or blocks sent to port 410 from port 411
    private fun isMessengerInbound(block: ClientBlock): Boolean =
        block.port.toInt() == 411 || (block.port.toInt() == 410 && block.fromPort.toInt() == 411)

    private suspend fun applyMessageAck(
        store: PersonalSelfStore,
        sender: PrincipalId,
        ack: MessageAck,
    ): Boolean {
        // An ack without a group id is applied to the direct room with the sender.
        val groupId = ack.groupId ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
        trace(
            "ack apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} " +
                    "message=${ack.messageId.toHex().take(8)}"
        )
        val messages = MessagesRepository(store)
        return store.transaction(MessageAckApplier(messages, groupId, ack, this))
    }

    private suspend fun applyReadReceipt(
        store: PersonalSelfStore,
        sender: PrincipalId,
        receipt: ReadReceipt,
    ) {
        // Uses the same fallback as acks. The local copy is promoted to READ after the store
        // transaction, whatever that transaction changed.
        val groupId = receipt.groupId ?: p2pGroupIdFor(context.ownerPrincipalId, sender)
        trace(
            "read-receipt apply sender=${sender.toHex().take(8)} group=${groupId.toHex().take(8)} " +
                    "message=${receipt.messageId.toHex().take(8)}"
        )
        store.transaction(ReadReceiptApplier(this, store, groupId, receipt))
        val localDataStore = context.localDataStore ?: return
        localDataStore.promoteMessageStatus(groupId, receipt.messageId, GroupMessageStatus.READ)
    }

    /**
     * Published through publishTo without a timeout; returns whether publishing succeeded.
     */
    internal suspend fun sendReadReceipt(
        recipient: PrincipalId,
        messageId: MessageId,
        groupId: GroupId,
        readAt: Instant,
    ): Boolean =
        publishTo(recipient, ReadReceipt(messageId, groupId, readAt))

    companion object
}
