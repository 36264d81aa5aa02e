/*
 * Lets kotlinx.serialization handle BinaryData by passing both directions to the stock ByteArray
 * serializer, so every format encodes it exactly as it would a plain byte array.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** BinaryData on the wire: the same form as a ByteArray (length, then the bytes). */
object BinaryDataSerializer : KSerializer<BinaryData> {
    private val delegate = ByteArraySerializer()

    /**
     * Keeps the byte-array descriptor's shape under a name of its own.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor("net.sylerio.zetr.BinaryData", delegate.descriptor)

    /**
     * Passes the backing array to the encoder without a copy.
     */
    override fun serialize(encoder: Encoder, value: BinaryData) = encoder.encodeSerializableValue(delegate, value.unsafeByteArray)

    /**
     * The constructor copies the decoded array, so the new instance owns its bytes.
     */
    override fun deserialize(decoder: Decoder): BinaryData = BinaryData(decoder.decodeSerializableValue(delegate))
}
