/*
 * Serializable record of an owner's prekey with update and consumption times in milliseconds;
 * version is marked unsigned and defaults to 1.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class E2ePrekeyTombstone(
    @Unsigned val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val prekeyId: BinaryData,
    val updatedAtMs: Long,
    val consumedAtMs: Long,
)
