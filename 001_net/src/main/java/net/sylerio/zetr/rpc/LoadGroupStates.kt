/*
 * Loads each listed group's message state in its own child coroutine and collects the pairs into
 * an insertion-ordered map. coroutineScope waits for every load, and one failed load cancels the
 * rest and rethrows.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.GroupId

/** Loads the states of the given groups concurrently, keeping their order. */
internal suspend fun loadGroupStates(
    distinctGroupIds: List<GroupId>,
    repository: MessagesRepository,
    ownerPrincipalId: BinaryData,
    localReadMarks: Map<GroupId, Long>,
): LinkedHashMap<GroupId, GroupMessageState> = coroutineScope {
    // A repeated id would keep only its last state, at the position where it first appeared.
    distinctGroupIds.map { groupId ->
        async {
            loadGroupState(
                groupId = groupId.value,
                repository = repository,
                ownerPrincipalId = ownerPrincipalId,
                localReadMarks = localReadMarks,
            )
        }
    }.awaitAll().toMap(LinkedHashMap())
}
