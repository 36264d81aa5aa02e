package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Id of a client block: the hash of its canonical packed form.
 */
@Serializable
@JvmInline
value class BlockId(val value: BinaryData) {
    fun toHex(): String = value.toHex()
}
