/*
 * Serializable reply: whether accepted, whether released, and an optional reason.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2ePrekeyReleaseClaimResult(
    val accepted: Boolean,
    val released: Boolean,
    val reason: String? = null,
)
