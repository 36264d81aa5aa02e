/*
 * Serializable request whose only field is the PrincipalId whose access history is asked for.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessHistoryGetRequest(
    val principalId: PrincipalId,
)
