/*
 * Inline serializable wrapper over BinaryData; ordering delegates to the wrapped value's
 * compareTo, so sorting follows BinaryData order.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class EntitlementId(
    @Serializable(BinaryDataSerializer::class)
    val value: BinaryData
): Comparable<EntitlementId> {
    override fun compareTo(other: EntitlementId): Int {
        return value.compareTo(other.value)
    }
}
