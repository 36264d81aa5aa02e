package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/** Create a new access invite with the given tier and an optional payload. */
@Serializable
data class AdminAccessInviteCreateRequest(
    val tier: RightsTier,
    val expiresAtSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData? = null,
    val usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME
)
