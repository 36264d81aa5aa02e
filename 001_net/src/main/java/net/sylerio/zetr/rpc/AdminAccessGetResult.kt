/*
 * Serializable wrapper that carries exactly one AdminAccessView in its access field.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessGetResult(
    val access: AdminAccessView,
)
