/*
 * Downloads an attachment's bytes through the given client, turning any failure except
 * cancellation into a trace entry and a null result.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.trace.ZetrTrace

import selnero.AttachmentRef

internal suspend fun CoroutineScope.roomAttachmentBytes(
    attachmentClient: AttachmentClient,
    ref: AttachmentRef,
): ByteArray? =
    try {
        attachmentClient.downloadAttachment(ref)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than being logged as a failed
        // download.
        throw e
    } catch (t: Throwable) {
        ZetrTrace.log(
            "attachment-preview",
            "download-failed id=${ref.attachmentId.toHex().take(8)} error=${t.message}",
        )
        null
    }
