/*
 * Adapts a VaultClient to the E2eVaultSnapshotApi interface. Restore passes its arguments straight
 * through and returns the client's nullable snapshot. Backup calls backupSnapshotAuto and turns a
 * rejected vault write or alias write into an exception.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId

class VaultClientE2eVaultSnapshotApi(
    private val vaultClient: VaultClient,
) : E2eVaultSnapshotApi {
    override suspend fun restore(login: String, realm: String, passphrase: String): VaultSnapshot? {
        return vaultClient.restoreSnapshotByAlias(
            login = login,
            realm = realm,
            passphrase = passphrase,
        )
    }

    override suspend fun backup(
        login: String,
        realm: String,
        passphrase: String,
        snapshot: VaultSnapshot,
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
        preferredProfile: VaultKdfProfileId?,
        seq: Long,
    ) {
        val result = vaultClient.backupSnapshotAuto(
            login = login,
            realm = realm,
            passphrase = passphrase,
            snapshot = snapshot,
            vaultId = vaultId,
            ownerSigningKey = ownerSigningKey,
            preferredProfile = preferredProfile,
            seq = seq,
        )
        // The vault write is checked before the alias write. If both are rejected, only the vault
        // reason reaches the IllegalArgumentException thrown by require.
        require(result.putVault.accepted) {
            "E2E vault backup rejected: ${result.putVault.reason ?: "unknown vault rejection"}"
        }
        require(result.putAlias.accepted) {
            "E2E vault alias rejected: ${result.putAlias.reason ?: "unknown alias rejection"}"
        }
    }
}
