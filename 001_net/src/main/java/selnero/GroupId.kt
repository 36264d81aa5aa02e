package selnero

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@JvmInline
@Serializable
value class GroupId(
    // ids made by random() are 12 bytes long
    @Serializable(with = BinaryDataSerializer::class)
    val value: BinaryData,
): Comparable<GroupId> {

    /**
     * Ordering follows BinaryData's own comparison, so sorted group ids follow the order of their
     * raw byte values.
     */
    override fun compareTo(other: GroupId): Int {
        return value.compareTo(other.value)
    }

    /** The id bytes as lowercase hex. */
    fun toHex(): String = value.toHex()

    companion object {
        fun random(): GroupId = GroupId(BinaryData.random(12))
    }
}
