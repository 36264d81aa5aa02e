/*
 * Implements CodecAndHash with the bipack binary format and BLAKE2b, so one object gives both a
 * value's packed form and the hash of those bytes.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.blake2b

/** Packs with bipack and hashes with BLAKE2b. */
object BipackBlake2bCodecAndHash : CodecAndHash {
    override fun <T> pack(serializer: KSerializer<T>, value: T): BinaryData =
        BinaryData(BipackEncoder.encode(serializer, value))

    /**
     * Reads the backing array directly, without a copy.
     */
    override fun <T> unpack(serializer: KSerializer<T>, bytes: BinaryData): T =
        BipackDecoder.decode(serializer, bytes.unsafeByteArray)

    /**
     * Converts the raw bytes to unsigned for the blake2b call.
     */
    override fun hash(bytes: BinaryData): BinaryData =
        BinaryData.of(blake2b(bytes.unsafeByteArray.toUByteArray()))
}
