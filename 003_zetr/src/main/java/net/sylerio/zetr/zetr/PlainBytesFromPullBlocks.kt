/*
 * Converts each block to a byte array and decrypts the list with the meta's key via
 * decryptPullBlocksCooperative.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.decryptPullBlocksCooperative

import selnero.PullBlockMeta

internal suspend fun plainBytesFromPullBlocks(
    meta: PullBlockMeta,
    blocks: List<BinaryData>,
): ByteArray =
    decryptPullBlocksCooperative(
        meta.key,
        blocks.map { it.toByteArray() },
    )
