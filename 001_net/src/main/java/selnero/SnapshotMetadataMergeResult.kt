package selnero

import kotlin.time.Instant
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * File-private, so only code in this file can construct it; every field is nullable.
 */
private data class SnapshotMetadataMergeResult(
    val name: String?,
    val icon: BinaryData?,
    val metadataUpdatedAt: Instant?,
    val metadataUpdatedBy: PrincipalId?,
)
