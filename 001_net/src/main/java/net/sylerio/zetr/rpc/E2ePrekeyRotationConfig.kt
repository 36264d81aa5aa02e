/*
 * Rotation settings in milliseconds; defaults: one-minute checks, seven-day keys renewed a day
 * early, 45-day private retention.
 */
package net.sylerio.zetr.rpc

data class E2ePrekeyRotationConfig(
    val checkIntervalMs: Long = 60_000L,
    val keyTtlMs: Long = 7L * 24L * 3_600_000L,
    val rotateBeforeExpiryMs: Long = 24L * 3_600_000L,
    val keepRecentPrekeys: Int = 2,
    val privatePrekeyRetentionMs: Long = 45L * 24L * 3_600_000L,
)
