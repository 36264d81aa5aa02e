// Stand-in for the node, which is not in this repository: the server half of the RPC wire format.
package net.sylerio.zetr.node

import kotlinx.serialization.KSerializer
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.toBinaryData
import net.sylerio.zetr.rpc.Command
import net.sylerio.zetr.rpc.RpcWireType

/**
 * Who called: for a SIGNED request the signer of the sealed box, for a PLAIN one the principal of
 * the session it came over.
 */
internal class RpcCall(val caller: PrincipalId, val signed: Boolean)

/** A refusal sent back as Command.Result.Error with this code. */
internal class RpcFailure(val code: String, message: String? = null) : Exception(message)

internal class DecodedInvocation(val invocation: Command.Invocation, val call: RpcCall)

/** Reads the type byte and the (optionally sealed) invocation, as RpcWireCodec writes them. */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun decodeInvocation(payload: BinaryData, sessionPrincipal: PrincipalId): DecodedInvocation {
    val bytes = payload.toByteArray()
    require(bytes.isNotEmpty()) { "rpc payload is empty" }
    val body = bytes.copyOfRange(1, bytes.size)
    return when (RpcWireType.fromCode(bytes[0])) {
        RpcWireType.PLAIN -> DecodedInvocation(
            BipackDecoder.decode(Command.Invocation.serializer(), body),
            RpcCall(sessionPrincipal, signed = false),
        )
        RpcWireType.SIGNED -> {
            val box = BipackDecoder.decode(body.toDataSource(), SealedBox.serializer())
            val signer = requireNotNull(box.signedByKeys.firstOrNull()) { "signed rpc request has no valid signature" }
            DecodedInvocation(
                BipackDecoder.decode(Command.Invocation.serializer(), box.message.asByteArray()),
                RpcCall(PrincipalId(BinaryData.of(signer.keyBytes)), signed = true),
            )
        }
    }
}

/** The reply in the request's form: PLAIN, or SIGNED by the node key. */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun encodeResult(result: Command.Result, signedBy: SigningSecretKey?): BinaryData {
    val packed = BipackEncoder.encode(Command.Result.serializer(), result)
    return if (signedBy == null) {
        BinaryData.of(byteArrayOf(RpcWireType.PLAIN.code) + packed)
    } else {
        val sealed = SealedBox.create(packed.asUByteArray(), signedBy)
        BinaryData.of(byteArrayOf(RpcWireType.SIGNED.code) + sealed.encoded.asByteArray())
    }
}

/** One RPC service: its address (principal and port) and its commands by packed id. */
internal class RpcService(val principal: PrincipalId, val port: UShort) {
    private val handlers = HashMap<BinaryData, suspend (RpcCall, BinaryData) -> BinaryData>()

    fun <A, R> on(
        command: Command<String, A, R>,
        resultSerializer: KSerializer<R>,
        handler: suspend (RpcCall, A) -> R,
    ) {
        handlers[command.packedId] = { call, packedArgs ->
            val args = BipackDecoder.decode(command.argsSerializer, packedArgs.unsafeByteArray)
            BipackEncoder.encode(resultSerializer, handler(call, args)).toBinaryData()
        }
    }

    suspend fun invoke(invocation: Command.Invocation, call: RpcCall): Command.Result {
        val serial = invocation.serial
        val handler = handlers[invocation.packedCommandId]
            ?: return Command.Result.Error(serial, "unknown-command")
        return try {
            Command.Result.Ok(serial, handler(call, invocation.packedArgs))
        } catch (e: RpcFailure) {
            Command.Result.Error(serial, e.code, e.message)
        } catch (e: Exception) {
            Command.Result.Error(serial, "bad-request", e.message)
        }
    }
}
