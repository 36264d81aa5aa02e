/*
 * Serializable error payload whose retryable flag defaults to the code's own retryable value
 * unless given explicitly.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class WireError(
    val code: WireErrorCode,
    val retryable: Boolean = code.retryable,
    val message: String,
)
