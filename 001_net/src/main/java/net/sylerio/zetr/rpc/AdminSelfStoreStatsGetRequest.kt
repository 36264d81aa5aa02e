/*
 * A data object, so this serializable request is a single instance carrying no fields.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminSelfStoreStatsGetRequest
