/*
 * Serializable result with one flag telling whether the alias is available.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AliasAvailabilityCheckResult(
    val available: Boolean,
)
