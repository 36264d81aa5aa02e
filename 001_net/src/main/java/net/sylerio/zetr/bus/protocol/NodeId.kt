/*
 * Wraps BinaryData as a serializable inline id; sorting order comes entirely from BinaryData's
 * compareTo.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class NodeId(val value: BinaryData) : Comparable<NodeId> {
    override fun compareTo(other: NodeId): Int {
        return value.compareTo(other.value)
    }
}
