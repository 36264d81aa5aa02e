/*
 * Serializable request message holding just the owner's principal id.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class SelfStoreUsageGetRequest(
    val ownerPrincipalId: PrincipalId,
)
