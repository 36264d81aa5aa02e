package selnero

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * A message identifier is a binary identifier used to reference a specific message.
 */
@Serializable
@JvmInline
value class MessageId(
    @Serializable(with = BinaryDataSerializer::class)
    val value: BinaryData
) : Comparable<MessageId> {
    /**
     * Ids order by their underlying bytes, following BinaryData's own comparison.
     */
    override fun compareTo(other: MessageId): Int = value.compareTo(other.value)

    /** The id bytes as lowercase hex. */
    fun toHex(): String = value.toHex()

    companion object {
        /**
         * Generates a random 11-byte MessageId.
         */
        fun random(): MessageId = MessageId(BinaryData.random(11))

        // Zero-length id; random() always yields 11 bytes, so a random id never equals this.
        val EMPTY = MessageId(BinaryData.EMPTY)
    }
}
