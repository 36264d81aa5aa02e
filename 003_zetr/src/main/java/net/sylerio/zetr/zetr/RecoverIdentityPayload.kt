/*
 * Asks the gateway to restore the identity vault payload for a login and realm, unlocked with the
 * given passphrase.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientIdentityVaultPayload

suspend fun recoverIdentityPayload(
    gateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
    passphrase: String,
): ClientIdentityVaultPayload =
    gateway.restoreIdentity(
        login = resolvedLogin,
        realm = realm,
        passphrase = passphrase,
    )
