/*
 * Serializable response holding prekey bundles and tombstones as binary lists; claims and claim
 * states default to empty lists.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class E2ePrekeySnapshotResponse(
    val bundles: List<BinaryData>,
    val tombstones: List<BinaryData>,
    val claims: List<BinaryData> = emptyList(),
    val claimStates: List<BinaryData> = emptyList(),
)
