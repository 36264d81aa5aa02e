/*
 * Turns RPC invocations into frames and frames back into results with signer identities.
 * encodeInvocation packs the invocation with Bipack and seals it in a box only when signers are
 * given; decodeResult reverses this according to the type byte, and for signed frames reports the
 * box's signing keys as principals, deduplicated and in the box's key order.
 */
package net.sylerio.zetr.rpc

import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.toBinaryData

@OptIn(ExperimentalUnsignedTypes::class)
object RpcWireCodec {
    // Wire format: one byte of RpcWireType code followed by the (optionally sealed) packed body.
    fun encodeInvocation(invocation: Command.Invocation, signers: List<SigningSecretKey>): BinaryData {
        val payload = BipackEncoder.encode(
            Command.Invocation.serializer(),
            invocation,
        ).toBinaryData()
        // An empty signer list sends the packed body unsigned; a 10-byte body, for example,
        // becomes 11 bytes with the PLAIN code first.
        return if (signers.isEmpty()) {
            BinaryData.of(byteArrayOf(RpcWireType.PLAIN.code) + payload.toByteArray())
        } else {
            val signed = SealedBox.create(payload.toByteArray().asUByteArray(), *signers.toTypedArray())
            BinaryData.of(byteArrayOf(RpcWireType.SIGNED.code) + signed.encoded.asByteArray())
        }
    }

    fun decodeResult(payload: BinaryData): DecodedRpcMessage<Command.Result> {
        // The type byte must be present, so an empty payload fails with IllegalArgumentException
        // rather than an index error.
        require(payload.size > 0) { "rpc payload is empty" }
        val bytes = payload.toByteArray()
        val type = RpcWireType.fromCode(bytes[0])
        // Drops the type byte; a 1-byte payload leaves an empty body for the decoder.
        val valuePayload = BinaryData.of(bytes.copyOfRange(1, bytes.size))

        return when (type) {
            // Plain results carry no signers.
            RpcWireType.PLAIN -> DecodedRpcMessage(
                BipackDecoder.decode(Command.Result.serializer(), valuePayload.unsafeByteArray),
                type,
                emptySet(),
            )

            RpcWireType.SIGNED -> {
                val signed = BipackDecoder.decode(
                    valuePayload.unsafeByteArray.toDataSource(),
                    SealedBox.serializer(),
                )
                val value = BipackDecoder.decode(
                    Command.Result.serializer(),
                    signed.message.toByteArray(),
                )
                // principals are identified by the raw bytes of the keys that signed the box
                val signers = signed.signedByKeys.mapTo(LinkedHashSet()) { key ->
                    PrincipalId(BinaryData.of(key.keyBytes.asByteArray()))
                }
                DecodedRpcMessage(value, type, signers)
            }
        }
    }
}
