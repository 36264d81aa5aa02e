package selnero

import kotlin.time.Instant
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Internal to the module; every field is nullable.
 */
internal data class SnapshotMetadataMergeResult(
    val name: String?,
    val icon: BinaryData?,
    val metadataUpdatedAt: Instant?,
    val metadataUpdatedBy: PrincipalId?,
)
