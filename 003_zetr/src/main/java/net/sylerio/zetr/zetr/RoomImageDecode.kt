/*
 * Decodes attachment image bytes with Skia into a Compose bitmap, returning null and logging the
 * MIME type, byte count and error message if decoding throws.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import net.sylerio.zetr.trace.ZetrTrace

import org.jetbrains.skia.Image

import selnero.Attachment

internal fun roomImageBitmapFromBytesOrNull(bytes: ByteArray, attachment: Attachment): ImageBitmap? =
    bytes.runCatching { Image.makeFromEncoded(this).toComposeImageBitmap() }
        .onFailure {
            ZetrTrace.log(
                "attachment-preview",
                "decode-failed mime=${attachment.mimeType} bytes=${bytes.size} error=${it.message}",
            )
        }
        .getOrNull()
