/*
 * Fixed unsigned identifier of the self-store RPC endpoint.
 */
package net.sylerio.zetr.bus.protocol

object SelfStorePorts {
    @JvmStatic
    val SELF_STORE_RPC: UShort = 43048u
}
