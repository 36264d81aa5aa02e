/*
 * Serializable result that wraps the E2ePrekeyClaimRecord list returned for a prekey claim.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Deprecated("E2E V2 uses durable receiving-key epochs; claim results are advisory only.")
@Serializable
data class E2ePrekeyClaimResult(
    val claims: List<E2ePrekeyClaimRecord>,
)
