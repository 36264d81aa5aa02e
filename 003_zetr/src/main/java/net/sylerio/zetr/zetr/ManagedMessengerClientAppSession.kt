/*
 * Wraps a client app session into a messenger session that keeps an optional local message store
 * in step with a MessengerSyncService and exposes a version counter that observers watch for
 * changes. Connection and session properties pass straight through to the delegate, while sends,
 * edits, retries and read marks go through the sync service, with the local store written before
 * and after publishing. Three background coroutines started at construction reconcile and drain
 * the outbox each time the connection reports CONNECTED, bump the version when the inbound queue
 * is non-empty, and run the incoming loop. Work that should not hold up the caller is launched on
 * the session's own scope. Close cancels that scope, then shuts down the sync service, the store
 * and the delegate, in that order.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.DiagnosticsClient
import net.sylerio.zetr.rpc.MessengerSyncContext
import net.sylerio.zetr.rpc.MessengerSyncService
import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.trace.ZetrTrace

import selnero.Attachment
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * Messenger session built on top of a [ClientAppSession]: adds the optional local data store,
 * message synchronization and helper clients (admin, diagnostics, attachments, pull blocks).
 */
internal class ManagedMessengerClientAppSession(
    private val delegate: ClientAppSession,
    contextFactory: (suspend (GroupMessage) -> Unit) -> MessengerSyncContext,
    override val localDataStore: ClientLocalDataStore?,
    private val signingKey: SigningSecretKey?,
) : MessengerClientAppSession {
    /**
     * SupervisorJob keeps one failed child, such as a collector whose drainOutbox throws, from
     * cancelling the other background jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts at 0 and only grows by one per bump, so observers can compare values to see that
     * something changed.
     */
    private val _messengerVersion = MutableStateFlow(0L)
    /**
     * The queue the sync context's delivery callback appends to; entries stay until
     * clearPendingInboundMessages removes them.
     */
    internal val _pendingInboundMessages = MutableStateFlow<List<GroupMessage>>(emptyList())
    /**
     * Holds only the three long-lived jobs from init, which close waits for.
     */
    private val backgroundJobs = mutableListOf<Job>()

    /**
     * Set once local-state reconciliation has succeeded; later calls skip it.
     */
    @Volatile
    private var reconcileRanOnce = false
    /**
     * The context built by contextFactory gets the delivery callback below, and its localDataStore
     * is replaced with this session's store.
     */
    internal val messengerSyncService = MessengerSyncService(
        // Inbound deliveries are queued in _pendingInboundMessages; the context gets the local cache.
        contextFactory { pendingDelivery -> _pendingInboundMessages.update { it + pendingDelivery } }
            .copy(localDataStore = localDataStore)
    )

    override val session: ClientSession = delegate.session

    override val rpcSession: ClientSession = delegate.rpcSession

    override val connectionState: StateFlow<ConnectionState> = delegate.connectionState

    override val deviceId: String = delegate.deviceId

    override val messengerVersion: StateFlow<Long> = _messengerVersion.asStateFlow()

    override val pendingInboundMessages: StateFlow<List<GroupMessage>> = _pendingInboundMessages.asStateFlow()

    init {
        // Reconcile and drain the outbox whenever the connection comes up.
        backgroundJobs += scope.launch {
            // A StateFlow replays its current value on collection, so a session created while
            // already connected reconciles at once.
            connectionState.collect { state ->
                if (state == ConnectionState.CONNECTED && reconcileAndDrainOutbox("connected")) {
                    bumpMessengerVersion()
                }
            }
        }
        // Let observers know when new inbound messages are queued.
        backgroundJobs += scope.launch {
            // StateFlow emits only distinct values, so each new non-empty queue bumps the version
            // once, and emptying the queue does not bump it.
            pendingInboundMessages.collect { queue ->
                if (queue.isNotEmpty()) bumpMessengerVersion()
            }
        }
        // Receive the messenger's incoming blocks for as long as the session lives.
        backgroundJobs += scope.launch { runIncomingLoop() }
    }

    /**
     * A message is dropped only when both its group and its ID match, so an equal ID in another
     * group stays queued.
     */
    override fun clearPendingInboundMessages(groupId: GroupId, confirmedIds: Set<MessageId>) {
        _pendingInboundMessages.update { queue ->
            queue.filterNot { it.groupId == groupId && it.body.messageId in confirmedIds }
        }
    }

    override suspend fun appendGroupMessage(
        groupId: GroupId,
        text: String,
        attachment: Attachment?,
        pullBlockMeta: PullBlockMeta?,
    ): GroupMessage? {
        // Only the first 8 hex characters of the group ID are logged.
        trace("append-group-message start group=${groupId.toHex().take(8)}")
        // A group made on this device since the connection came up is uploaded first, so the
        // send finds it in the store.
        runCatching { drainPendingGroupSyncs() }
            .onFailure { trace("pending-sync drain-failed reason=append error=${it.message}") }
        // Any exception from prepareOutgoing yields null before anything is written to the local
        // store.
        val draft = runCatching {
            messengerSyncService.prepareOutgoing(
                groupIdInput = groupId,
                text = text,
                attachment = attachment,
                pullBlockMeta = pullBlockMeta,
            )
        }.getOrNull() ?: return null
        // A SENDING copy lands in the local store before publishing.
        val sendingMessage = draft.message.copy(status = GroupMessageStatus.SENDING)
        localDataStore?.mergeMessages(groupId, listOf(sendingMessage))
        val failedRecipients = messengerSyncService.publishDraft(draft)
        // Example: 3 recipients with 1 failure gives FAILED, 3 with none gives SENT, and a draft
        // with no recipients keeps its own status.
        val returnMessage = when {
            failedRecipients.isEmpty() && draft.recipients.isNotEmpty() ->
                draft.message.copy(status = GroupMessageStatus.SENT)
            failedRecipients.isNotEmpty() ->
                draft.message.copy(status = GroupMessageStatus.FAILED)
            else -> draft.message
        }
        trace("append-group-message published message=${returnMessage.messageId.toHex().take(8)} status=${returnMessage.status} failed=${failedRecipients.size}")
        // This second merge overwrites the SENDING copy with the final status.
        localDataStore?.mergeMessages(groupId, listOf(returnMessage))
        // Persist the failed recipients off the caller's path.
        scope.launch {
            val persistFailed = runCatching {
                // NonCancellable lets the persist finish even if close cancels the scope while it
                // runs.
                withContext(NonCancellable) {
                    messengerSyncService.persistFailedRecipients(draft, failedRecipients)
                }
            }
            persistFailed.onFailure { trace("append-group-message persist-failed error=${it.message}") }
            // The version is bumped only when persisting fails.
            if (persistFailed.isFailure) bumpMessengerVersion()
        }
        return returnMessage
    }

    /**
     * A thrown error counts as no change, so the version is bumped only when the service reports a
     * change.
     */
    override suspend fun markGroupMessagesRead(groupId: GroupId): Boolean =
        runCatching { messengerSyncService.markGroupMessagesRead(groupId) }
            .getOrDefault(false)
            .also { changed -> if (changed) bumpMessengerVersion() }

    override suspend fun updateGroupReadMark(groupId: GroupId, atMs: Long) {
        // Local store first; the server copy is saved in the background, best-effort.
        localDataStore?.updateLastReadAtMs(groupId, atMs)
        // A failure of the server save is swallowed; the local read mark stays.
        scope.launch {
            runCatching { messengerSyncService.saveReadMark(groupId, atMs) }
        }
    }

    override suspend fun retryGroupMessage(groupId: GroupId, messageId: MessageId): GroupMessage? {
        val retried = runCatching {
            messengerSyncService.retryFailedMessage(groupId, messageId)
        }.getOrNull()
        // The local copy leaves FAILED too, so later status promotions reach it.
        retried?.let { localDataStore?.updateMessage(it) }

        // When not connected, the CONNECTED collector drains the outbox on the next reconnect
        // instead.
        if (retried != null && connectionState.value == ConnectionState.CONNECTED) {
            scope.launch { drainOutboxOnly("retry") }
        }

        return retried
    }

    override suspend fun updateGroupMessage(
        groupId: GroupId,
        messageId: MessageId,
        newText: String,
    ): Boolean {
        // Optimistic update to local cache so the UI reflects the edit before contacting peers.
        val original = localDataStore?.loadMessages(groupId)?.firstOrNull { it.messageId == messageId }
        // Without a store, or when the message is not cached, the edit is still published but
        // nothing local changes.
        if (original != null) {
            // An empty new text also drops the attachments in the local copy.
            val body = original.body.copy(
                text = newText,
                attachments = if (newText.isEmpty()) emptyList() else original.body.attachments
            )
            localDataStore.updateMessage(
                original.copy(body = body, status = GroupMessageStatus.SENDING, editedAt = Clock.System.now())
            )
        }
        // False is returned only when preparing the edit fails; a publish with failed recipients
        // still returns true.
        val draft = runCatching {
            messengerSyncService.prepareOutgoing(
                groupIdInput = groupId,
                text = newText,
                updateMessageId = messageId,
            )
        }.getOrNull() ?: return false

        val failedRecipients = messengerSyncService.publishDraft(draft)
        val status = when {
            failedRecipients.isEmpty() && draft.recipients.isNotEmpty() -> GroupMessageStatus.SENT
            failedRecipients.isNotEmpty() -> GroupMessageStatus.FAILED
            else -> null
        }
        // With no recipients the status is null and the local copy keeps SENDING.
        if (original != null && status != null) {
            localDataStore.promoteMessageStatus(groupId, messageId, status)
        }
        scope.launch {
            runCatching {
                withContext(NonCancellable) {
                    messengerSyncService.persistFailedRecipients(draft, failedRecipients)
                }
            }
            // Unlike appendGroupMessage, the version is bumped whether or not persisting
            // succeeded.
            bumpMessengerVersion()
        }
        return true
    }

    /**
     * Returns null when the session was built without a signing key.
     */
    override fun openAdminClient(nodePrincipalId: PrincipalId): AdminClient? =
        signingKey?.let { AdminClient(delegate.rpcSession, nodePrincipalId, signingKey = it) }

    override fun openDiagnosticsClient(): DiagnosticsClient =
        DiagnosticsClient(delegate.rpcSession)

    override fun openAttachmentClient(): AttachmentClient =
        AttachmentClient(delegate.rpcSession)

    override fun openPullBlockClient(): PullBlockClient =
        PullBlockClient(delegate.rpcSession)

    override suspend fun close() {
        trace("close start")
        // Cancel first so the collectors and the incoming loop stop; joinAll waits only for those,
        // not for the fire-and-forget launches.
        scope.cancel()
        // Waits until the collectors and incoming loop have stopped before the services they use
        // are closed.
        backgroundJobs.joinAll()
        // Failures here and in the store's close are swallowed so the delegate is still closed; an
        // error from delegate.close reaches the caller.
        runCatching { messengerSyncService.close() }
        runCatching { localDataStore?.close() }
        delegate.close()
    }

    /**
     * update applies the increment atomically, but the traced value may already include a later
     * concurrent bump.
     */
    internal fun bumpMessengerVersion() {
        _messengerVersion.update { it + 1 }
        trace("messenger-version=${_messengerVersion.value}")
    }

    /**
     * Returns true when either reconciliation changed local state or the outbox drain reported
     * work, e.g. changed=true and drained=false gives true.
     */
    internal suspend fun reconcileAndDrainOutbox(reason: String): Boolean {
        var changed = false

        // Local-state reconciliation runs only until it has succeeded once.
        if (!reconcileRanOnce) {
            val reconcile = runCatching { messengerSyncService.reconcileLocalState() }
            // A failed reconcile counts as unchanged and leaves the flag unset, so the next
            // CONNECTED event tries again.
            changed = reconcile.getOrElse { false }
            if (reconcile.isSuccess) {
                reconcileRanOnce = true
                if (changed) trace("reconcile-local-state changed=true reason=$reason")
                else trace("reconcile-local-state unchanged reason=$reason")
            }
            reconcile.onFailure {
                trace("reconcile-local-state failed reason=$reason error=${it.message}")
            }
        } else {
            trace("reconcile-local-state skip-already-ran reason=$reason")
        }

        // Upsert any groups still marked as pending server sync.
        runCatching { drainPendingGroupSyncs() }
            .onFailure { trace("pending-sync drain-failed reason=$reason error=${it.message}") }

        trace("drain-outbox run reason=$reason")
        // drainOutbox is not wrapped, so its exception reaches the caller.
        val drained = messengerSyncService.drainOutbox()
        return drained || changed
    }

    /**
     * Skips reconciliation and pending group syncs; used after a retry while connected.
     */
    private suspend fun drainOutboxOnly(reason: String): Boolean {
        trace("drain-outbox run reason=$reason")
        return messengerSyncService.drainOutbox()
    }

    /**
     * Attempt to sync every group recorded in `pendingGroupSyncs` to the server, clearing
     * the pending mark of each group that was upserted successfully.
     */
    private suspend fun drainPendingGroupSyncs() {
        // Without a local store there is nothing recorded as pending, so the method returns at
        // once.
        val lds = localDataStore ?: return
        val pending = runCatching { lds.getPendingGroupSyncs() }.getOrElse { emptyList() }
        if (pending.isEmpty()) return
        // If loading groups fails the map is empty and every pending group is skipped this round.
        val groupsById = runCatching { lds.loadGroups() }.getOrElse { emptyList() }.associateBy { it.groupId }
        for (groupId in pending) {
            // A pending ID with no stored group stays pending and is looked up again on the next
            // drain.
            val group = groupsById[groupId] ?: continue
            val result = runCatching { messengerSyncService.upsertGroupToServer(group) }
            when {
                result.isSuccess -> {
                    // If clearing the mark fails the group stays pending and is upserted again
                    // next time.
                    runCatching { lds.clearPendingSync(groupId) }
                    trace("pending-sync group-synced group=${groupId.toHex().take(8)}")
                }
                else -> trace("pending-sync group-sync-failed group=${groupId.toHex().take(8)}")
            }
        }
    }

    /**
     * Every line is tagged messenger-session and prefixed with this device's ID.
     */
    internal fun trace(message: String) {
        ZetrTrace.log("messenger-session", "device=$deviceId $message")
    }
}
