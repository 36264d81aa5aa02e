/*
 * Singleton exposing ADMIN_RPC as the fixed unsigned 16-bit value 43044.
 */
package net.sylerio.zetr.bus.protocol

object AdminPorts {
    val ADMIN_RPC: UShort = 43044u
}
