/*
 * Contract pairing packing and unpacking of values to BinaryData through kotlinx.serialization
 * serializers with hashing of BinaryData.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer

interface CodecAndHash {
    fun <T> pack(
        serializer: KSerializer<T>,
        value: T,
    ): BinaryData

    fun <T> unpack(
        serializer: KSerializer<T>,
        bytes: BinaryData,
    ): T

    fun hash(bytes: BinaryData): BinaryData
}
