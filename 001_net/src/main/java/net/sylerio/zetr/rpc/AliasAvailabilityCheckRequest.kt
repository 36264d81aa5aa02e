package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * Private constructor properties are still serialized, so login and realm are both sent.
 */
@Serializable
data class AliasAvailabilityCheckRequest(
    private val login: String,
    private val realm: String,
)
