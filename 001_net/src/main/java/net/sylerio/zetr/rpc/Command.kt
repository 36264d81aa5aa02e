/*
 * Describes a typed remote call: a Command packs its id with Bipack once, an Invocation carries
 * that packed id with a serial and the packed arguments, and a Result answers a serial with either
 * an error or a packed result. deserializeResult decodes that result with the command's result
 * serializer or turns it into a RemoteException.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.toBinaryData

/**
 * Typed remote command: its id together with the serializers of the id, the arguments and the result.
 * The id is packed once with Bipack into [packedId].
 */

@Suppress("ArrayInDataClass")
class Command<C, A, R>(
    val id: C,
    private val idSerializer: KSerializer<C>,
    val argsSerializer: KSerializer<A>,
    private val resultSerializer: KSerializer<R>,
) {
    /**
     * Packed once, when the Command is constructed, so idSerializer must be able to encode id at
     * that point.
     */
    val packedId = BipackEncoder.encode(idSerializer, id).toBinaryData()

    /**
     * Arguments travel as already packed bytes, so this nested class needs no serializer for A.
     */
    @Serializable
    data class Invocation(
        val packedCommandId: @Serializable(BinaryDataSerializer::class) BinaryData,
        val serial: @Unsigned UInt,
        val packedArgs: @Serializable(BinaryDataSerializer::class) BinaryData,
    )

    @Serializable
    sealed class Result() {
        // text and extraPackedData default to null, so an error may carry only its serial and
        // code.
        @Serializable
        data class Error(
            val toSerial: @Unsigned UInt,
            val code: String,
            val text: String? = null,
            val extraPackedData: @Serializable(BinaryDataSerializer::class) BinaryData? = null,
        ) : Result()

        @Serializable
        data class Ok(
            val toSerial: @Unsigned UInt,
            val packedResult: @Serializable(BinaryDataSerializer::class) BinaryData,
        ) : Result()
    }

    /**
     * An Error is never returned as a value: it is thrown as a RemoteException with its code, text
     * and extra data. An Ok payload is decoded from its raw bytes with resultSerializer, and any
     * decoding failure goes on to the caller.
     */
    fun deserializeResult(r: Result): R =
        when (r) {
            is Result.Error -> throw RemoteException(r.code, r.text, r.extraPackedData)
            is Result.Ok -> BipackDecoder.decode(resultSerializer, r.packedResult.unsafeByteArray)
        }
}
