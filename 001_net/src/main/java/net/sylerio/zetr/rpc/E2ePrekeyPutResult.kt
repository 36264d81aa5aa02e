/*
 * Serializable reply saying whether a prekey put was accepted, with an optional reason.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2ePrekeyPutResult(
    val accepted: Boolean,
    val reason: String? = null,
)
