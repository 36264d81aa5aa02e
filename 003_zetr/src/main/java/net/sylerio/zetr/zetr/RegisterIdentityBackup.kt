/*
 * Registers an identity backup with the gateway by sending the login, realm, passphrase, invite
 * code and payload, then returns the gateway's backup result as it is.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

suspend fun registerIdentityBackup(
    gateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
    passphrase: String,
    inviteCode: String,
    payload: ClientIdentityVaultPayload,
): ClientAuthBackupResult =
    gateway.registerIdentity(
        login = resolvedLogin,
        realm = realm,
        passphrase = passphrase,
        inviteCode = inviteCode,
        payload = payload,
    )
