/*
 * Serializable snapshot that carries the replicated channels, stored blocks, and shared and fanout
 * cursors to a client in a single response.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientBlockSnapshotResponse(
    val channels: List<ReplicatedManagedChannel>,
    val blocks: List<ReplicatedStoredBlock>,
    val sharedCursors: List<ReplicatedSharedCursor>,
    val fanoutCursors: List<ReplicatedFanoutCursor>,
)
