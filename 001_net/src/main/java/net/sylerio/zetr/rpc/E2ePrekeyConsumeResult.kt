/*
 * Serializable outcome of a prekey consume call, with acceptance, directory removal and an
 * optional reason.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Deprecated("E2E V2 does not consume signed receiving-key epochs.")
@Serializable
data class E2ePrekeyConsumeResult(
    val accepted: Boolean,
    val removedFromDirectory: Boolean,
    val reason: String? = null,
)
