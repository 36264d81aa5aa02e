/*
 * Models an image attachment's load state: idle, loading, failed, or ready with its bitmap.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface RoomImageAttachmentState {
    data object Idle : RoomImageAttachmentState
    data object Loading : RoomImageAttachmentState
    data object Failed : RoomImageAttachmentState
    data class Ready(val bitmap: ImageBitmap) : RoomImageAttachmentState
}
