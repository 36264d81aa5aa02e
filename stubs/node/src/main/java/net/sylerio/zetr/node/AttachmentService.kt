// Stand-in for the node, which is not in this repository: the attachment chunk store.
package net.sylerio.zetr.node

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.AttachmentPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AttachmentChunkDownloadResult
import net.sylerio.zetr.rpc.AttachmentChunkUploadResult
import net.sylerio.zetr.rpc.AttachmentRpc

/**
 * Client-encrypted chunks per attachment id. The first upload fixes the owner and the chunk
 * count; only the owner adds chunks or deletes the attachment. Whoever knows the id may download.
 */
internal class AttachmentService {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-attachment")), AttachmentPorts.ATTACHMENT_RPC)

    private class StoredAttachment(val owner: PrincipalId, val totalChunks: Int) {
        val chunks = HashMap<Int, BinaryData>()
    }

    private val lock = Mutex()
    private val attachments = HashMap<BinaryData, StoredAttachment>()

    init {
        service.on(AttachmentRpc.uploadChunk, AttachmentChunkUploadResult.serializer()) { call, request ->
            if (request.totalChunks <= 0 || request.chunkIndex !in 0 until request.totalChunks) {
                return@on AttachmentChunkUploadResult(false, "bad-chunk-index")
            }
            lock.withLock {
                val attachment = attachments.getOrPut(request.attachmentId) {
                    StoredAttachment(call.caller, request.totalChunks)
                }
                when {
                    attachment.owner != call.caller -> AttachmentChunkUploadResult(false, "not-owner")
                    attachment.totalChunks != request.totalChunks -> AttachmentChunkUploadResult(false, "chunk-count-mismatch")
                    else -> {
                        attachment.chunks[request.chunkIndex] = request.encryptedData
                        AttachmentChunkUploadResult(true)
                    }
                }
            }
        }
        service.on(AttachmentRpc.downloadChunk, AttachmentChunkDownloadResult.serializer()) { _, request ->
            lock.withLock { AttachmentChunkDownloadResult(attachments[request.attachmentId]?.chunks?.get(request.chunkIndex)) }
        }
        service.on(AttachmentRpc.deleteAttachment, Unit.serializer()) { call, request ->
            lock.withLock<Unit> {
                val attachment = attachments[request.attachmentId] ?: return@withLock
                if (attachment.owner != call.caller) throw RpcFailure("forbidden", "only the owner deletes an attachment")
                attachments.remove(request.attachmentId)
            }
        }
    }
}
