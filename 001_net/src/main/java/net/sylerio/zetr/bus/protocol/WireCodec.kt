/*
 * Sends all packing, unpacking and hashing through one shared engine, which starts as
 * BipackBlake2bCodecAndHash, so every caller of these static methods gets the same wire format and
 * hash.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer

/** Shared wire codec and hash. */
object WireCodec {
    private var engine: CodecAndHash = BipackBlake2bCodecAndHash

    @JvmStatic
    fun <T> pack(serializer: KSerializer<T>, value: T): BinaryData = engine.pack(serializer, value)

    @JvmStatic
    fun <T> unpack(serializer: KSerializer<T>, bytes: BinaryData): T = engine.unpack(serializer, bytes)

    @JvmStatic
    fun hash(bytes: BinaryData): BinaryData = engine.hash(bytes)
}
