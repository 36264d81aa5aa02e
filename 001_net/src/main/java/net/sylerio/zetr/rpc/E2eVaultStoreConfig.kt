/*
 * Holds the settings for a vault store: credentials, vault id, owner signing key, an optional KDF
 * profile and a secret protection.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId

/**
 * The login is private, so it cannot be read from outside; the KDF profile defaults to null and
 * protection to NoOpE2eSecretProtection.
 */
data class E2eVaultStoreConfig(
  private val login: String,
  val realm: String,
  val passphrase: String,
  val vaultId: BinaryData,
  val ownerSigningKey: SigningSecretKey,
  val preferredVaultKdfProfile: VaultKdfProfileId? = null,
  val protection: E2eSecretProtection = NoOpE2eSecretProtection,
)
