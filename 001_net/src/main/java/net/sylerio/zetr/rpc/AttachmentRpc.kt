/*
 * Attachment RPC commands, each joining a dotted command name with serializers for a String, its
 * request type and its result type; deletion uses Unit.serializer(), so it returns no result data.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

object AttachmentRpc {
    val uploadChunk = Command("attachment.chunk.upload", String.serializer(), AttachmentChunkUploadRequest.serializer(), AttachmentChunkUploadResult.serializer())
    val downloadChunk = Command("attachment.chunk.download", String.serializer(), AttachmentChunkDownloadRequest.serializer(), AttachmentChunkDownloadResult.serializer())
    val deleteAttachment = Command("attachment.delete", String.serializer(), AttachmentDeleteRequest.serializer(), Unit.serializer())
}
