/*
 * Groups an alias's normalized name, realm, key, owner, vault and sequence hints, pointer bytes,
 * hashes and update time into one serializable internal record.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * In positional encodings the declaration order sets the field order, so reordering or inserting
 * properties changes the encoded bytes.
 */
@Serializable
internal data class AliasPointerSignable(
    @Unsigned
    val version: Int,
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
)
