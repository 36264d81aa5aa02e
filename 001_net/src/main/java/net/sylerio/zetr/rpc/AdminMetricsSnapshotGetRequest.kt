/*
 * Serializable singleton with no fields, sent as the request by AdminClient.getMetricsSnapshot.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
object AdminMetricsSnapshotGetRequest
