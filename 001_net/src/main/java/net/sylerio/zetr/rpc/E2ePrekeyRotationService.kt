package net.sylerio.zetr.rpc

/**
 * A record without an expiry time is always kept; otherwise it stays usable for
 * decryption until the (non-negative) retention period after its expiry has passed.
 */
private fun E2eLocalPrekeyRecord.isWithinDecryptRetention(nowMs: Long, retentionMs: Long): Boolean {
    val expiresAt = expiresAtMs ?: return true
    // The bound is inclusive, so a record is still usable exactly at expiry plus retention.
    return nowMs <= expiresAt + retentionMs.coerceAtLeast(0L)
}
