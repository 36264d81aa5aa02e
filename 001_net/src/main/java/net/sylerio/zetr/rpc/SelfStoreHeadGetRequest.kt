package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Names the slot whose head is read: its owner and slot id.
 */
@Serializable
data class SelfStoreHeadGetRequest(
    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,
)
