/*
 * Wraps BinaryData as a serializable inline principal id whose ordering, byte export and hex form
 * all delegate to the wrapped value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class PrincipalId(val value: BinaryData) : Comparable<PrincipalId> {
    override operator fun compareTo(other: PrincipalId): Int = value.compareTo(other.value)

    /** The id's bytes. */
    val bytes: BinaryData get() = value

    fun toByteArray(): ByteArray = value.toByteArray()

    fun toHex(): String = value.toHex()
}
