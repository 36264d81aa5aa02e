/*
 * Fieldless request that VaultRpc.getPolicy sends to fetch the vault policy.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object VaultPolicyGetRequest
