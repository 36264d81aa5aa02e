/*
 * Wraps binary data as a serializable inline consumer identifier, ordered by that data.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Consumer identifier
 */
@Serializable
@JvmInline
value class ConsumerId(
    @Serializable(BinaryDataSerializer::class)
    val value: BinaryData
) : Comparable<ConsumerId> {
    override fun compareTo(other: ConsumerId): Int {
        // The ordering comes only from BinaryData's own compareTo.
        return value.compareTo(other.value)
    }
}
