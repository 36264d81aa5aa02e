/*
 * Client identifier that wraps BinaryData, serializes as that inner value and sorts by
 * BinaryData's own ordering.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class ClientId(val value: BinaryData): Comparable<ClientId> {
    override fun compareTo(other: ClientId): Int {
        return value.compareTo(other.value)
    }
}
