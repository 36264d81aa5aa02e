/*
 * Describes a serializable delivery retention policy whose retention class decides which one of
 * three optional settings objects must be present. Validation runs at construction, so a blank
 * key, a missing settings object for the class, or out-of-range values throw
 * IllegalArgumentException; settings for the other classes may be present but are never checked.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
public data class DeliveryRetentionPolicy(
    val key: String,
    val retentionClass: RetentionClass,
    val ephemeral: EphemeralRetention? = null,
    val durable: DurableRetention? = null,
    val archive: ArchiveRetention? = null,
) {
    init {
        require(key.isNotBlank()) { "key must not be blank" }

        when (retentionClass) {
            RetentionClass.EPHEMERAL -> {
                require(ephemeral != null) { "ephemeral retention must be set for EPHEMERAL class" }
                require(ephemeral.ttlMs > 0) { "ephemeral.ttlMs must be > 0" }
                require(ephemeral.minHoldMs >= 0) { "ephemeral.minHoldMs must be >= 0" }
                // Equal values pass, so ttlMs 5000 with minHoldMs 5000 is valid while minHoldMs
                // 5001 throws.
                require(ephemeral.minHoldMs <= ephemeral.ttlMs) {
                    "ephemeral.minHoldMs must be <= ephemeral.ttlMs"
                }
            }
            RetentionClass.DURABLE -> {
                require(durable != null) { "durable retention must be set for DURABLE class" }
                require(durable.maxRetentionMs > 0) { "durable.maxRetentionMs must be > 0" }
                require(durable.ackGraceMs >= 0) { "durable.ackGraceMs must be >= 0" }
            }
            RetentionClass.ARCHIVE -> {
                require(archive != null) { "archive retention must be set for ARCHIVE class" }
                require(archive.maxRetentionMs == null || archive.maxRetentionMs > 0) {
                    "archive.maxRetentionMs must be null or > 0"
                }
            }
        }
    }
}
