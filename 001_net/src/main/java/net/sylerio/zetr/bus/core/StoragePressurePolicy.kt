package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/**
 * Disk-focused storage admission policy.
 *
 * - ledger growth is bounded by [maxLedgerBytes];
 * - admission reacts to the observed free disk space.
 */
@Serializable
public data class StoragePressurePolicy(
    /** Hard ledger size limit in bytes. */
    val maxLedgerBytes: Long,
    /** Absolute free-space floor in bytes for non-critical traffic. */
    val minFreeDiskBytes: Long,
    /** Enter degraded mode when ledger usage reaches this ratio of [maxLedgerBytes]. */
    val degradedLedgerUsageRatio: Double = 0.9,
    /** Recover from degraded mode when ledger usage falls to or below this ratio. */
    val recoverLedgerUsageRatio: Double = 0.8,
    /** Enter degraded mode when free disk falls to or below `minFreeDiskBytes * this`. */
    val degradedFreeDiskFactor: Double = 2.0,
    /** Recover from degraded mode when free disk rises to or above `minFreeDiskBytes * this`. */
    val recoverFreeDiskFactor: Double = 3.0,
    /** What to do in degraded mode for normal priority sends. */
    val degradedMode: DegradedMode = DegradedMode.REJECT_EPHEMERAL_FIRST,
    /** What to do in critical mode for non-critical sends. */
    val criticalMode: CriticalMode = CriticalMode.REJECT_ALL_NEW,
) {
    init {
        require(maxLedgerBytes > 0) { "maxLedgerBytes must be > 0" }
        require(minFreeDiskBytes >= 0) { "minFreeDiskBytes must be >= 0" }
        require(degradedLedgerUsageRatio in 0.0..1.0) { "degradedLedgerUsageRatio must be in [0, 1]" }
        require(recoverLedgerUsageRatio in 0.0..1.0) { "recoverLedgerUsageRatio must be in [0, 1]" }
        // Keeps a hysteresis band: with defaults, degraded mode starts at 90% of maxLedgerBytes
        // and ends only at 80%, so usage hovering near one threshold does not flip modes.
        require(recoverLedgerUsageRatio <= degradedLedgerUsageRatio) {
            "recoverLedgerUsageRatio must be <= degradedLedgerUsageRatio"
        }
        // Keeps the degraded threshold at or above the minFreeDiskBytes floor; with a 1 GB floor,
        // default factors degrade at 2 GB and recover at 3 GB.
        require(degradedFreeDiskFactor >= 1.0) { "degradedFreeDiskFactor must be >= 1" }
        require(recoverFreeDiskFactor >= degradedFreeDiskFactor) {
            "recoverFreeDiskFactor must be >= degradedFreeDiskFactor"
        }
    }
}
