/*
 * Serializable request whose only field is the principal identifier for an admin access get.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessGetRequest(
    val principalId: PrincipalId,
)
