/*
 * Serializable request body that names the one principal to unban.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessUnbanRequest(val principalId: PrincipalId)
