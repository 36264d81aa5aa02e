/*
 * Moves data through a pull-block RPC endpoint. Upload encrypts a byte array block by block with
 * one fresh key, content-addresses each ciphertext by its blake2b hash, and returns the key and
 * ordered ids as PullBlockMeta. Decryption takes the payloads in that same order, because each
 * nonce is derived from the key and the block's position.
 */
package net.sylerio.zetr.rpc

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.yield
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.PullBlockMeta

class PullBlockClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-pull-block")),
    config: RpcClientConfig = RpcClientConfig(5.toDuration(DurationUnit.MINUTES))
) {
    /**
     * Every call goes to the PULL_BLOCK_RPC port of remoteId, using the config, which defaults to
     * five minutes.
     */
    private val rpc = RpcClient(clientSession, remoteId, PullBlockPorts.PULL_BLOCK_RPC, config)

    suspend fun uploadBlock(request: PullBlockUploadRequest) =
        rpc.exec(PullBlockRpc.upload, request)

    /**
     * Returns the fetched payload. This is null whenever the result carries no payload.
     */
    suspend fun fetchBlock(blockId: BinaryData): BinaryData? {
        val request = PullBlockFetchRequest(blockId)
        val result = rpc.exec(PullBlockRpc.fetch, request)
        return result.payload
    }

}

suspend fun PullBlockClient.uploadFileAsPullBlocks(
    plainData: ByteArray,
    recipientIds: List<BinaryData>,
    ttlMs: Long,
    blockSize: Int,
    onProgress: (progress: Float) -> Unit,
): PullBlockMeta {
    // A fresh 32-byte key per file keeps derived nonces unique across files even though block
    // indexes restart at 0.
    val key = BinaryData.random(32)
    val symmetricKey = SymmetricKey(key.toByteArray().asUByteArray())
    // Ceiling division, for example 10 bytes with blockSize 4 gives (10+3)/4 = 3 blocks covering
    // 0-4, 4-8 and 8-10. Empty data gives 0 blocks, no uploads, no progress callbacks and an empty
    // id list.
    val blockCount = ((plainData.size + blockSize - 1) / blockSize)
    val blockIds = ArrayList<BinaryData>()
    for (index in 0 until blockCount) {
        // The yields before and after encryption let other coroutines run and cancellation take
        // effect between costly steps.
        yield()
        val start = index * blockSize
        val end = minOf(start + blockSize, plainData.size)
        val plain = plainData.copyOfRange(start, end)
        val encrypted = symmetricKey.encryptWithNonce(
            plain.asUByteArray(),
            derivePullBlockNonce(key, index).toByteArray().asUByteArray(),
            null,
        )
        yield()
        val blockData = BinaryData.of(encrypted)
        // The block id is the hash of the ciphertext, not of the plaintext.
        val blockId = BinaryData.of(blake2b(blockData.toByteArray().asUByteArray()))
        val result = uploadBlock(
            PullBlockUploadRequest(
                blockId = blockId,
                payload = blockData,
                recipientIds = recipientIds,
                ttlMs = ttlMs,
            )
        )
        // Throws IllegalStateException. Blocks uploaded before the rejection are left in place.
        if (!result.accepted) {
            error("Server rejected pull block $index: ${result.reason}")
        }
        blockIds += blockId
        // Reports the completed fraction, for example 1/3, 2/3, then 1.0 for three blocks.
        onProgress((index + 1).toFloat() / blockCount)
    }
    return PullBlockMeta(key = key, blockIds = blockIds, totalSize = plainData.size.toLong())
}

suspend fun decryptPullBlocksCooperative(
    key: BinaryData,
    blockPayloads: List<ByteArray>,
): ByteArray {
    val symmetricKey = SymmetricKey(key.toByteArray().asUByteArray())
    // Capacity is the total ciphertext size, so the plaintext fits without regrowth.
    val out = ArrayList<Byte>(blockPayloads.sumOf { it.size })
    // The list index must match the upload index or the derived nonce will differ.
    blockPayloads.forEachIndexed { index, encrypted ->
        yield()
        val plain = symmetricKey.decryptWithNonce(
            encrypted.asUByteArray(),
            derivePullBlockNonce(key, index).toByteArray().asUByteArray(),
        )
        yield()
        plain.forEach { out.add(it.toByte()) }
    }
    return out.toByteArray()
}

// Per-block nonce: blake2b over a fixed prefix, the key and the block index, cut to the cipher's nonce length.
private fun derivePullBlockNonce(key: BinaryData, blockIndex: Int): BinaryData {
    // The index is a fixed four big-endian bytes after a separator, so each index yields different
    // material.
    val material = "zetr:pullblock:v1|".encodeToByteArray() +
        key.toByteArray() +
        "|".encodeToByteArray() +
        blockIndex.toBigEndianBytes()
    return BinaryData.of(blake2b(material.asUByteArray()).copyOfRange(0, SymmetricKey.nonceLength))
}

/**
 * Writes the least significant byte last, for example 258 becomes 00 00 01 02. ushr shifts in
 * zeros for negative values too.
 */
private fun Int.toBigEndianBytes(): ByteArray {
    val out = ByteArray(4)
    var value = this
    for (i in 3 downTo 0) {
        out[i] = value.toByte()
        value = value ushr 8
    }
    return out
}
