/*
 * Serializable immutable pair of counts for allowed and denied authorization decisions.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAuthorizationMetrics(val allowed: Long, val denied: Long)
