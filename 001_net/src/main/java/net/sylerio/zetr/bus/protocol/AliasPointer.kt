/*
 * Defines one serializable record holding an alias string, realm, owner principal, several binary
 * fields, a sequence hint and a millisecond update time.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * The version defaults to 1 and carries the bipack Unsigned marker; callers must supply every
 * other field, since none has a default.
 */
@Serializable
data class AliasPointer(
    @Unsigned val version: Int = 1,
    val aliasNorm: String,
    val realm: String,
    val aliasKey: BinaryData,
    val ownerPrincipalId: PrincipalId,
    val vaultIdHint: BinaryData,
    val latestSeqHint: Long,
    val pointerEnvelope: BinaryData,
    val pointerHash: BinaryData,
    val accessProofVerifier: BinaryData,
    val updatedAtMs: Long,
    val ownerSignature: BinaryData,
)
