package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * Both constructor properties are serialized, so login and realm are both sent.
 */
@Serializable
data class AliasAvailabilityCheckRequest(
    val login: String,
    val realm: String,
)
