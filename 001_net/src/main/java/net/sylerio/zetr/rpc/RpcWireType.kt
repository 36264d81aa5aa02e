package net.sylerio.zetr.rpc

/**
 * The first byte of every RPC payload: PLAIN carries the packed body as is, SIGNED carries it
 * inside a SealedBox.
 */
enum class RpcWireType(val code: Byte) {
    PLAIN(0),
    SIGNED(1);

    companion object {
        /** An unknown code fails with IllegalArgumentException. */
        fun fromCode(code: Byte): RpcWireType =
            entries.firstOrNull { it.code == code }
                ?: throw IllegalArgumentException("unknown rpc wire type: $code")
    }
}
