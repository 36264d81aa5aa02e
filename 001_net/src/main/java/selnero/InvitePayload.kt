package selnero

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Invitation payload.
 */
@Serializable
@Extendable
data class InvitePayload(
    val contacts: List<Contact>,
    private val version: UInt = 0u,
    @Serializable(BinaryDataSerializer::class)
    private val extraPackedData: BinaryData? = null
)
