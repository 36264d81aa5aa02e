// Stand-in for the node, which is not in this repository: the pull-block store.
package net.sylerio.zetr.node

import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.PullBlockFetchResult
import net.sylerio.zetr.rpc.PullBlockPorts
import net.sylerio.zetr.rpc.PullBlockRpc
import net.sylerio.zetr.rpc.PullBlockUploadResult

/**
 * Encrypted blocks by id, the id being the blake2b hash of the block. A block is kept for its TTL
 * and readable by the uploader and the recipients listed on upload; anyone else, like a reader
 * of an expired or unknown block, finds nothing.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal class PullBlockService {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-pull-block")), PullBlockPorts.PULL_BLOCK_RPC)

    private class StoredBlock(val payload: BinaryData, val readers: Set<BinaryData>, val expiresAtMs: Long)

    private val lock = Mutex()
    private val blocks = HashMap<BinaryData, StoredBlock>()

    init {
        service.on(PullBlockRpc.upload, PullBlockUploadResult.serializer()) { call, request ->
            if (request.ttlMs <= 0) return@on PullBlockUploadResult(false, "bad-ttl")
            if (BinaryData.of(blake2b(request.payload.toByteArray().asUByteArray())) != request.blockId) {
                return@on PullBlockUploadResult(false, "block-id-mismatch")
            }
            val nowMs = Clock.System.now().toEpochMilliseconds()
            val readers = request.recipientIds.toSet() + call.caller.value
            lock.withLock {
                purgeExpired(nowMs)
                // The same bytes uploaded again keep every reader and the later expiry.
                val current = blocks[request.blockId]
                blocks[request.blockId] = StoredBlock(
                    payload = request.payload,
                    readers = readers + current?.readers.orEmpty(),
                    expiresAtMs = maxOf(nowMs + request.ttlMs, current?.expiresAtMs ?: 0L),
                )
            }
            PullBlockUploadResult(true)
        }
        service.on(PullBlockRpc.fetch, PullBlockFetchResult.serializer()) { call, request ->
            lock.withLock {
                purgeExpired(Clock.System.now().toEpochMilliseconds())
                PullBlockFetchResult(blocks[request.blockId]?.takeIf { call.caller.value in it.readers }?.payload)
            }
        }
    }

    private fun purgeExpired(nowMs: Long) {
        blocks.entries.removeAll { it.value.expiresAtMs < nowMs }
    }
}
