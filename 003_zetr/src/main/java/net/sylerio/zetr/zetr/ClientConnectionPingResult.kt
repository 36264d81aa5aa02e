/*
 * Pairs a connection profile with its ping response and measured round trip in milliseconds.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.rpc.ClientConnectionProfile

data class ClientConnectionPingResult(
    val profile: ClientConnectionProfile,
    val roundTripMs: Long,
    val response: C2nPingResponse,
)
