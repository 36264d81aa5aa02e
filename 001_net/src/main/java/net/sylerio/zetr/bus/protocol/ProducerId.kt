package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Represents a unique identifier for a producer.
 *
 * This value class wraps a [BinaryData] instance. Identifiers are ordered
 * the same way as their underlying [BinaryData] values.
 *
 * @property value The [BinaryData] representing the unique value of this [ProducerId].
 */
@JvmInline
@Serializable
value class ProducerId(val value: BinaryData) : Comparable<ProducerId> {
    /**
     * Consistent with equals only if BinaryData's compareTo is, since value-class equality uses
     * the wrapped value's equals.
     */
    override fun compareTo(other: ProducerId): Int = value.compareTo(other.value)
}
