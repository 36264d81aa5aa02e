package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.trace.ZetrTrace

import selnero.PullBlockMeta

/**
 * Blocks are fetched one at a time in id order. Any missing block throws, so no partial file is
 * assembled and the result is null.
 */
internal suspend fun CoroutineScope.roomPullBlockBytes(
    pullBlockMeta: PullBlockMeta,
    pullBlockClient: PullBlockClient,
): ByteArray? =
    try {
        val blocks = pullBlockMeta.blockIds.map { id ->
            pullBlockClient.fetchBlock(id)
                ?: error("block not found: ${id.toHex().take(8)}")
        }
        withContext(Dispatchers.Default) {
            plainBytesFromPullBlocks(pullBlockMeta, blocks)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates.
        throw e
    } catch (t: Throwable) {
        ZetrTrace.log("pull-block-preview", "download-failed error=${t.message}")
        null
    }
