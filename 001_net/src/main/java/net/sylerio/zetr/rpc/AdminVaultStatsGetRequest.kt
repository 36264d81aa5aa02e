/*
 * Serializable singleton with no fields, so its encoded form carries no payload.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminVaultStatsGetRequest
