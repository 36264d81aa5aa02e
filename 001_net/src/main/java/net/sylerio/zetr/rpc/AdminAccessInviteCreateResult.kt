/*
 * Describes a newly created admin access invite as a kotlinx-serializable reply, with its rights
 * tier and an expiry time in seconds.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * The payload is optional and encoded through BinaryDataSerializer, and usage falls back to
 * ONE_TIME when omitted.
 */
@Serializable
data class AdminAccessInviteCreateResult(
    val code: String,
    val codeFingerprint: String,
    val tier: RightsTier,
    val expiresAtSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData? = null,
    val usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME
)
