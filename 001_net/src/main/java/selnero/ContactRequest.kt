package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * New contact request by clients´ IDs
 */
@Serializable
@SerialName("crq")
data class ContactRequest(
    val principalIds: List<PrincipalId>,
) : ZePackage()
