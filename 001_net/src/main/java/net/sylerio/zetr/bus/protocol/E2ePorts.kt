/*
 * Holds the fixed port number named for end-to-end RPC traffic.
 */
package net.sylerio.zetr.bus.protocol

object E2ePorts {
    val E2E_RPC: UShort = 43046u
}
