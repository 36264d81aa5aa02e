/*
 * A serializable singleton admin request with no fields, so its type alone carries meaning.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminReplicateNowRequest
