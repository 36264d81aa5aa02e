/*
 * Takes the login and passphrase currently held in Compose state and passes them, with the literal
 * "zetr" and the possibly null profile, to the controller's vault recovery.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal suspend fun recoverAccountFromVault(
    authController: AuthScreenController,
    connectedProfile: ClientConnectionProfile?,
    recoverLogin: MutableState<String>,
    recoverPassphrase: MutableState<String>,
) {
    // The states are read once here, so edits made while recovery is suspended don't reach this
    // call.
    authController.recoverFromVault(
        recoverLogin.value,
        "zetr",
        recoverPassphrase.value,
        connectedProfile,
    )
}
