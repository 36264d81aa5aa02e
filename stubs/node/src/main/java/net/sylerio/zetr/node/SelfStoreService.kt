// Stand-in for the node, which is not in this repository: the self-store service.
package net.sylerio.zetr.node

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason
import net.sylerio.zetr.bus.protocol.SelfStorePorts
import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.bus.protocol.selfStoredHeadHash
import net.sylerio.zetr.rpc.SelfStoreBlobGetResult
import net.sylerio.zetr.rpc.SelfStoreDeleteRequest
import net.sylerio.zetr.rpc.SelfStoreHeadGetResult
import net.sylerio.zetr.rpc.SelfStoreMutationResult
import net.sylerio.zetr.rpc.SelfStorePutRequest
import net.sylerio.zetr.rpc.SelfStoreRpc
import net.sylerio.zetr.rpc.SelfStoreUsageGetResult

/**
 * Heads per (owner, slot) and blobs per (owner, blob hash). Every mutation is a compare-and-swap
 * on the slot's head: the expected head hash must name the current head (none for an empty
 * slot), else STALE_HEAD, and the new head must be one seq past it, else SEQ_CONFLICT.
 */
internal class SelfStoreService {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-selfstore")), SelfStorePorts.SELF_STORE_RPC)

    private data class SlotKey(val owner: PrincipalId, val slotId: BinaryData)
    private data class BlobKey(val owner: PrincipalId, val blobHash: BinaryData)

    private class State(
        val heads: HashMap<SlotKey, SelfStoredHead> = HashMap(),
        val blobs: HashMap<BlobKey, SelfStoredBlob> = HashMap(),
    ) {
        fun copy() = State(HashMap(heads), HashMap(blobs))
    }

    private class Rejected(val reason: SelfStoreMutationFailureReason) : Exception()

    private val lock = Mutex()
    private var state = State()

    init {
        service.on(SelfStoreRpc.getHead, SelfStoreHeadGetResult.serializer()) { _, request ->
            lock.withLock { SelfStoreHeadGetResult(state.heads[SlotKey(request.ownerPrincipalId, request.slotId)]) }
        }
        service.on(SelfStoreRpc.getBlob, SelfStoreBlobGetResult.serializer()) { _, request ->
            lock.withLock { SelfStoreBlobGetResult(state.blobs[BlobKey(request.ownerPrincipalId, request.blobHash)]) }
        }
        service.on(SelfStoreRpc.put, SelfStoreMutationResult.serializer()) { _, request ->
            mutate { put(it, request) }
        }
        service.on(SelfStoreRpc.putMulti, SelfStoreMutationResult.serializer()) { _, request ->
            mutate { next -> request.puts.map { put(next, it) }.lastOrNull() }
        }
        service.on(SelfStoreRpc.delete, SelfStoreMutationResult.serializer()) { _, request ->
            mutate { delete(it, request) }
        }
        service.on(SelfStoreRpc.getUsage, SelfStoreUsageGetResult.serializer()) { _, request ->
            lock.withLock {
                val heads = state.heads.filterKeys { it.owner == request.ownerPrincipalId }.values
                val blobs = state.blobs.filterKeys { it.owner == request.ownerPrincipalId }.values
                SelfStoreUsageGetResult(
                    storedBytesUsed = blobs.sumOf { it.ciphertext.size.toLong() },
                    slotCount = heads.size,
                    activeHeadCount = heads.count { it.state == SelfStoredHeadState.ACTIVE },
                    tombstoneHeadCount = heads.count { it.state == SelfStoredHeadState.DELETED },
                    blobCount = blobs.size,
                )
            }
        }
    }

    suspend fun stats(): SelfStoreServiceStats = lock.withLock {
        val heads = state.heads
        SelfStoreServiceStats(
            ownerCount = (heads.keys.map { it.owner } + state.blobs.keys.map { it.owner }).toSet().size,
            slotCount = heads.size,
            activeHeadCount = heads.values.count { it.state == SelfStoredHeadState.ACTIVE },
            tombstoneHeadCount = heads.values.count { it.state == SelfStoredHeadState.DELETED },
            blobCount = state.blobs.size,
            totalStoredBytes = state.blobs.values.sumOf { it.ciphertext.size.toLong() },
        )
    }

    /**
     * Applies the changes to a copy of the state and keeps the copy only if all of them pass, so
     * a batch is stored whole or not at all.
     */
    private suspend fun mutate(change: (State) -> SlotKey?): SelfStoreMutationResult = lock.withLock {
        val next = state.copy()
        val touched = try {
            change(next)
        } catch (e: Rejected) {
            return@withLock SelfStoreMutationResult(accepted = false, reason = e.reason)
        }
        state = next
        val head = touched?.let { next.heads[it] }
        SelfStoreMutationResult(
            accepted = true,
            activeHeadHash = head?.let { selfStoredHeadHash(it) },
            activeBlobHash = head?.latestBlobHash,
            storedBytesUsed = touched?.let { key ->
                next.blobs.filterKeys { it.owner == key.owner }.values.sumOf { it.ciphertext.size.toLong() }
            },
        )
    }

    private fun put(state: State, request: SelfStorePutRequest): SlotKey {
        val head = request.head
        val blob = request.blob
        val key = compareAndCheckSeq(state, head, request.expectedHeadHash)
        val blobHash = selfStoredBlobHash(blob)
        if (head.state != SelfStoredHeadState.ACTIVE || head.latestBlobHash != blobHash ||
            blob.ownerPrincipalId != head.ownerPrincipalId || blob.slotId != head.slotId || blob.seq != head.latestSeq
        ) {
            throw Rejected(SelfStoreMutationFailureReason.INVALID_REQUEST)
        }
        // The blob goes in before the head that names it.
        state.blobs[BlobKey(key.owner, blobHash)] = blob
        state.heads[key] = head
        prune(state, key.owner, request.replaceBlobHashes, keep = blobHash)
        return key
    }

    private fun delete(state: State, request: SelfStoreDeleteRequest): SlotKey {
        val head = request.tombstoneHead
        val key = compareAndCheckSeq(state, head, request.expectedHeadHash)
        if (head.state != SelfStoredHeadState.DELETED || head.latestBlobHash != null) {
            throw Rejected(SelfStoreMutationFailureReason.INVALID_REQUEST)
        }
        state.heads[key] = head
        prune(state, key.owner, request.pruneBlobHashes, keep = null)
        return key
    }

    private fun compareAndCheckSeq(state: State, head: SelfStoredHead, expectedHeadHash: BinaryData?): SlotKey {
        val key = SlotKey(head.ownerPrincipalId, head.slotId)
        val current = state.heads[key]
        if (current?.let { selfStoredHeadHash(it) } != expectedHeadHash) {
            throw Rejected(SelfStoreMutationFailureReason.STALE_HEAD)
        }
        if (head.latestSeq != (current?.latestSeq ?: 0L) + 1L) {
            throw Rejected(SelfStoreMutationFailureReason.SEQ_CONFLICT)
        }
        return key
    }

    private fun prune(state: State, owner: PrincipalId, hashes: List<BinaryData>, keep: BinaryData?) {
        for (hash in hashes) {
            if (hash != keep) state.blobs.remove(BlobKey(owner, hash))
        }
    }
}
