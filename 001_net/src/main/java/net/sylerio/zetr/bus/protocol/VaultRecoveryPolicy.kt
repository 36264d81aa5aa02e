/*
 * Serializable policy: activeKdfProfile plus an additional-factor requirement that defaults to
 * false.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultRecoveryPolicy(
    private val activeKdfProfile: VaultKdfProfileId,
    private val requiresAdditionalFactor: Boolean = false,
)
