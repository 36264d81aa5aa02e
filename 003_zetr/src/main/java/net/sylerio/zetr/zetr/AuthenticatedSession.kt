/*
 * Bundles what a signed-in session carries: principal identity, signing key, key string, origin,
 * and optional login, realm, vault, connection and storage handles.
 */
package net.sylerio.zetr.zetr

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientLocalDataStore

/**
 * As a data class, its generated equals, hashCode and toString cover every field, the signing key
 * and key string included.
 */
internal data class AuthenticatedSession(
    val principalId: PrincipalId,
    val signingKey: SigningSecretKey,
    val login: String?,
    val realm: String? = null,
    val vaultId: BinaryData?,
    val connectionProfile: ClientConnectionProfile? = null,
    val source: AuthSource,
    val privateKeyBase64Url: String,
    val appSession: ClientAppSession? = null,
    val localDataStore: ClientLocalDataStore? = null,
)
