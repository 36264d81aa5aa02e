package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Vault-provided policy for alias local-part length within the node domain.
 */
@Serializable
data class VaultAliasPolicyConfig(
    val nodeDomain: String,
    @Unsigned
    val minLocalPartLength: Int = 3,
    @Unsigned
    val maxLocalPartLength: Int = 64,
)
