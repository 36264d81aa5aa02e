/*
 * Serializable record handing an alias key from one owner principal to another, with a nonce, a
 * creation time in milliseconds and the previous owner's signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AliasTransfer(
    @Unsigned val version: Int = 1,
    val aliasKey: BinaryData,
    val fromOwnerPrincipalId: PrincipalId,
    val toOwnerPrincipalId: PrincipalId,
    val nonce: BinaryData,
    val createdAtMs: Long,
    val fromOwnerSignature: BinaryData,
)
