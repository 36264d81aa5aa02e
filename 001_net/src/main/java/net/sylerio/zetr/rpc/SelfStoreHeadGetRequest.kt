package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Fields are private, so outside code can build a request but not read it back.
 */
@Serializable
data class SelfStoreHeadGetRequest(
    private val ownerPrincipalId: PrincipalId,
    private val slotId: BinaryData,
)
