/*
 * Serializable entry pairing a principal id and an entitlement record id with a numeric version.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzDigestEntry(
    val principalId: PrincipalId,
    val version: Long,
    val recordId: EntitlementId,
)
