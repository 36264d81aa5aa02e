/*
 * Registers an identity payload in a vault under a login, realm and passphrase, and later restores
 * that payload with the same three values.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

interface ClientAuthVaultGateway {
    suspend fun checkLoginAvailable(login: String, realm: String): Boolean
    /**
     * The invite code is nullable, and preferredProfile defaults to null.
     */
    suspend fun registerIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String?,
        payload: ClientIdentityVaultPayload,
        preferredProfile: String? = null,
    ): ClientAuthBackupResult
    suspend fun restoreIdentity(
        login: String,
        realm: String,
        passphrase: String,
    ): ClientIdentityVaultPayload
}
