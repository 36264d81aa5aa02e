package selnero

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Fields after mimeType have defaults.
 */
@Extendable
@Serializable
data class Attachment(
    val mimeType: String,
    @Serializable(with = BinaryDataSerializer::class)
    val packedData: BinaryData = BinaryData.EMPTY,
    val caption: String? = null,
    val ref: AttachmentRef? = null,
)
