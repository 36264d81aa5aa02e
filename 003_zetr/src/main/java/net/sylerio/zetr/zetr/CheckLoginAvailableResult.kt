/*
 * Returns the gateway's answer on whether the resolved login is free in the realm.
 */
package net.sylerio.zetr.zetr

suspend fun checkLoginAvailableResult(
    gateway: ClientAuthVaultGateway,
    resolvedLogin: String,
    realm: String,
): Boolean =
    gateway.checkLoginAvailable(
        login = resolvedLogin,
        realm = realm,
    )
