package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import kotlin.time.Clock

class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    companion object

    private val drainOutboxMutex = Mutex()

    @OptIn(kotlin.time.ExperimentalTime::class)
    suspend fun reconcileLocalState(): Boolean = drainOutboxMutex.withLock {
        yield()
        withStore { store ->
        val groupsRepo = GroupsRepository(store)
        val messagesRepo = MessagesRepository(store)
        val serverGroups = groupsRepo.loadGroups().toMutableList()

        // Heal: push groups that only the local store knows about to the server.
        val localDs = context.localDataStore
        if (localDs != null) {
            val localGroups = localDs.loadGroups().associateBy { it.groupId }
            if (localGroups.isNotEmpty()) {
                for (lg in localGroups.values) {
                    yield()
                    val serverHas = serverGroups.any { it.groupId == lg.groupId }
                    if (!serverHas) {
                        runCatching {
                            groupsRepo.upsertGroup(lg)
                        }
                            .onSuccess {
                                // Added only after a successful upsert, so a group that failed to
                                // push gets no read-mark sync or change check this run.
                                serverGroups.add(lg)
                                trace("reconcile groups-healed-from-local group=${lg.groupId.toHex().take(8)}")
                            }
                            .onFailure { e -> trace("reconcile groups-heal-failed group=${lg.groupId.toHex().take(8)} error=${e.message}") }
                    }
                }
            }
            // Index loop so a healed group can replace its entry in place.
            for (index in serverGroups.indices) {
                yield()
                val serverGroup = serverGroups[index]
                val healedDirectTitleGroup = withLocalDirectPeerDisplayNameHintFrom(serverGroup, localGroups[serverGroup.groupId])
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
                val merged = serverGroups[index]
                val localGroup = localGroups[merged.groupId]
                // Compared after healing, so the local store receives the final server version.
                if (localGroup != merged) {
                    runCatching { localDs.upsertGroupFromServer(merged) }
                }
            }

            // Sync readMarks: merge store-persisted marks with local-db marks.
            for (group in serverGroups) {
                yield()
                val serverReadMark = runCatching {
                    store.load("zetr.read_marks", readMarkName(group.groupId), Long.serializer())
                }.getOrNull() ?: 0L
                val localReadMark = runCatching {
                    localDs.lastReadAtMs(group.groupId)
                }.getOrNull() ?: 0L
                // Read failures count as 0, so the newest mark wins; e.g. server 100 and local 250
                // give 250, and only the server side is written.
                val newestReadMark = maxOf(serverReadMark, localReadMark)
                // Zero means neither side has a usable mark, so nothing is written.
                if (newestReadMark > 0L) {
                    // keep both stores aligned to the newest known read cursor
                    if (localReadMark < newestReadMark) {
                        runCatching { localDs.updateLastReadAtMs(group.groupId, newestReadMark) }
                    }
                    if (serverReadMark < newestReadMark) {
                        runCatching {
                            // Rechecks the stored value inside the update, so a cursor raised by
                            // another writer since the load is kept and the mark never moves
                            // backwards.
                            store.update("zetr.read_marks", readMarkName(group.groupId), Long.serializer()) { current ->
                                val safeCurrent = current ?: 0L
                                if (newestReadMark > safeCurrent) newestReadMark else current
                            }
                        }
                    }
                }
            }
        }
        val groups = serverGroups

        var changed = false
        // One timestamp shared by every group in this run.
        val nowMs = Clock.System.now().toEpochMilliseconds()
        for (group in groups) {
            yield()
            // Each group runs in its own transaction, so one group's failure does not roll back
            // the others.
            val groupChanged = store.transaction {
                groupChanged(store, messagesRepo, group, context, localDs, nowMs)
            }
            if (groupChanged) {
                changed = true
            }
        }
        changed
        }
    }
}
