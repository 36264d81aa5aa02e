package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig

/** Vault policy, alias policy and allowed KDF profiles. */
@Serializable
data class VaultPolicyGetResult(
    val policy: VaultPolicyConfig,
    val aliasPolicy: net.sylerio.zetr.bus.protocol.VaultAliasPolicyConfig,
    val allowedProfiles: Set<VaultKdfProfileId>,
)
