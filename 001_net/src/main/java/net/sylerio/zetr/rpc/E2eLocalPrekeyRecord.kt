/*
 * Local record of a prekey id, with a creation time and an optional expiry, both in milliseconds.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

data class E2eLocalPrekeyRecord(
    val prekeyId: BinaryData,
    val createdAtMs: Long,
    val expiresAtMs: Long?,
)
