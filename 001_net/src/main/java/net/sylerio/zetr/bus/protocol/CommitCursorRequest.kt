/*
 * Serializable message carrying a consumer's cursor vector for a channel, tagged with scope,
 * endpoint and session ids.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CommitCursorRequest(
    val channelId: ChannelId,
    val consumerId: ConsumerId,
    val scope: ConsumerScope,
    val endpointId: BinaryData,
    val sessionId: BinaryData,
    val cursor: CursorVector,
)
