/*
 * Builds a vault identity registration from the form's login, passphrase and invite code, reading
 * each state's value once and forwarding them with the literal "zetr" and the possibly null
 * profile.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal suspend fun registerVaultIdentityFromForm(
    authController: AuthScreenController,
    connectedProfile: ClientConnectionProfile?,
    registerLogin: MutableState<String>,
    registerPassphrase: MutableState<String>,
    inviteCode: MutableState<String>,
) {
    authController.registerVaultIdentity(
        registerLogin.value,
        "zetr",
        registerPassphrase.value,
        inviteCode.value,
        connectedProfile,
    )
}
