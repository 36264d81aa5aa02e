/*
 * Serializable vault snapshot holding prekey records, queued and quarantined outbound records and
 * per-remote sessions, tagged with a protection id, sequence number and version.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class E2ePrekeyVaultPayload(
    @Unsigned private val version: Int = 2,
    val protectionId: String,
    val seq: Long,
    val records: List<E2ePrekeyRecord>,
    val queuedOutbound: List<E2eQueuedOutboundRecord> = emptyList(),
    val quarantinedOutbound: List<E2eQueuedOutboundRecord> = emptyList(),
    val sessionsByRemote: E2eSessionsByRemoteSnapshot = E2eSessionsByRemoteSnapshot()
)
