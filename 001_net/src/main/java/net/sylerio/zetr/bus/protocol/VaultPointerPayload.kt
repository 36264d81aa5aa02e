/*
 * Serializable record pairing a vault id with its latest sequence number, latest blob hash and
 * recovery policy; both binary fields are encoded through BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultPointerPayload(
    @Serializable(with = BinaryDataSerializer::class)
    val vaultId: BinaryData,
    val latestSeq: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val latestBlobHash: BinaryData,
    val recoveryPolicy: VaultRecoveryPolicy,
)
