/*
 * Serializable message that carries a list of PrincipalId values in its principalIds field.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzPullRequest(
    val principalIds: List<PrincipalId>
)
