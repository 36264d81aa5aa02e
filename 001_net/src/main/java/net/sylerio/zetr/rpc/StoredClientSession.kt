/*
 * Holds a persisted client session as one serializable record: the principal, optional login,
 * realm, vault id and connection profile, a protection id, sealed key material kept as BinaryData,
 * and creation and update times in milliseconds.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * The private version defaults to 1 and is written unsigned; nullable fields default to null, so
 * only principalId, protectionId, sealedSigningSecretKey and both timestamps must be given.
 */
@Extendable
@Serializable
data class StoredClientSession(
    @Unsigned
    private val version: Int = 1,
    val principalId: PrincipalId,
    val login: String? = null,
    val realm: String? = null,
    val vaultId: @Serializable(with = BinaryDataSerializer::class) BinaryData? = null,
    val connectionProfile: ClientConnectionProfile? = null,
    val protectionId: String,
    val sealedSigningSecretKey: @Serializable(with = BinaryDataSerializer::class) BinaryData,
    val sealedVaultPassphrase: @Serializable(with = BinaryDataSerializer::class) BinaryData? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
