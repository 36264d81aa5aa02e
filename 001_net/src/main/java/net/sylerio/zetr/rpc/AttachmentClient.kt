/*
 * Downloads an attachment one encrypted chunk at a time over an RpcClient bound to the attachment
 * port, decrypts each chunk and copies the plaintext into one array. Each chunk's nonce is rebuilt
 * locally by hashing a fixed label, the attachment key and the chunk index. Progress is reported
 * after every chunk.
 */
package net.sylerio.zetr.rpc

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.yield
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.AttachmentPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.AttachmentRef

public class AttachmentClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-attachment")),
    config: RpcClientConfig = RpcClientConfig(2.toDuration(DurationUnit.MINUTES)),
    private val chunkSize: Int = 256 * 1024,
) {
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = remoteId,
        remotePort = AttachmentPorts.ATTACHMENT_RPC,
        config = config,
    )

    public suspend fun downloadAttachment(
        ref: AttachmentRef,
        onProgress: (Float) -> Unit = {},
    ): ByteArray {
        // The whole plaintext buffer is allocated up front from ref.size, so with zero chunks it
        // is returned as all zeros.
        val bytes = ByteArray(ref.size.toInt())
        val key = SymmetricKey(ref.encryptionKey.toByteArray().toUByteArray())
        var offset = 0
        for (i in 0 until ref.chunkCount) {
            // These yields let other coroutines run and stop the download promptly if it is
            // cancelled.
            yield()
            val response = rpc.exec(
                AttachmentRpc.downloadChunk,
                AttachmentChunkDownloadRequest(ref.attachmentId, i),
            )
            // A chunk without data aborts the whole download, and the message shows only the first
            // 8 hex characters of the id.
            val data = response.encryptedData
                ?: error("Missing chunk $i for attachment ${ref.attachmentId.toHex().take(8)}")
            // per-chunk nonce: hash of key and big-endian chunk index
            val index = ByteArray(4)
            // The index is encoded big-endian, so for chunk 258 the four bytes become 00 00 01 02.
            var value = i
            for (k in 3 downTo 0) {
                index[k] = value.toByte()
                value = value ushr 8
            }
            val label = "zetr:attachment:chunk:v1|".encodeToByteArray() +
                ref.encryptionKey.toByteArray() + "|".encodeToByteArray() + index
            val nonce = BinaryData.of(
                blake2b(label.toUByteArray()).asByteArray().copyOfRange(0, SymmetricKey.nonceLength)
            )
            yield()
            val plain = key.decryptWithNonce(data.toByteArray().toUByteArray(), nonce.toByteArray().toUByteArray())
            yield()
            plain.asByteArray().copyInto(bytes, offset)
            offset += plain.size
            // This is the fraction of chunks done, for example 1/4 = 0.25 after the first of four
            // chunks.
            onProgress((i + 1).toFloat() / ref.chunkCount)
        }
        return bytes
    }
}
