/*
 * Holds what is needed to resume a client session: a principal with its signing key, optional
 * account and vault details, and creation and update times.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

data class RestoredClientSession(
    val principalId: PrincipalId,
    val signingKey: SigningSecretKey,
    val login: String?,
    val realm: String?,
    val vaultId: BinaryData?,
    val connectionProfile: ClientConnectionProfile?,
    val vaultPassphrase: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
