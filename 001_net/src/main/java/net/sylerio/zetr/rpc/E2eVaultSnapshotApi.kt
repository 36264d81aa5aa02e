/*
 * Suspending contract for restoring and backing up a vault snapshot under a login, realm and
 * passphrase.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId

interface E2eVaultSnapshotApi {
  /**
   * The snapshot result is nullable, so callers must handle a null return.
   */
  suspend fun restore(
    login: String,
    realm: String,
    passphrase: String,
  ): VaultSnapshot?
  suspend fun backup(
    login: String,
    realm: String,
    passphrase: String,
    snapshot: VaultSnapshot,
    vaultId: BinaryData,
    ownerSigningKey: SigningSecretKey,
    preferredProfile: VaultKdfProfileId?,
    seq: Long,
  )
}
