/*
 * Declares the auth screen's operations, with current auth state exposed as a StateFlow and
 * suspend calls to restore, recover, register, check a login or log out.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal interface AuthScreenController {
    val state: StateFlow<AuthState>

    /**
     * Each connection profile parameter in this interface is optional and defaults to null.
     */
    suspend fun restoreRememberedSession(connectionProfileOverride: ClientConnectionProfile? = null)

    suspend fun recoverFromVault(
        login: String,
        realm: String,
        passphrase: String,
        connectionProfile: ClientConnectionProfile? = null,
    )

    suspend fun registerVaultIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        connectionProfile: ClientConnectionProfile? = null,
    )

    /**
     * Returns an AuthFailure or null instead of updating state.
     */
    suspend fun checkRegistrationLogin(
        login: String,
        realm: String,
        connectionProfile: ClientConnectionProfile? = null,
    ): AuthFailure?

    suspend fun logout(forgetLocalSession: Boolean)
}
