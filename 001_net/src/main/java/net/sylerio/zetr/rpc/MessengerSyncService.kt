package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.Group
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.withDirectPeerDisplayNameHint

internal val MESSENGER_PUBLISH_TIMEOUT = 8.seconds

/**
 * Both values are stored as UTF-8 decimal text. Missing or unparsable ones read as null here and
 * as 0 for the count.
 */
internal fun Map<String, BinaryData>.metadataRequestLastAttemptMs(): Long? =
    this["messenger.meta_request.last_attempt_ms"]?.toByteArray()?.decodeToString()?.toLongOrNull()

internal fun Map<String, BinaryData>.metadataRequestAttemptCount(): Int =
    this["messenger.meta_request.attempt_count"]?.toByteArray()?.decodeToString()?.toIntOrNull() ?: 0

internal fun newerOf(first: Instant, second: Instant): Instant =
    if (first >= second) first else second

internal fun isRecoverableStoreFailure(e: Throwable): Boolean {
    // Cancellation must propagate rather than be treated as a retryable store failure.
    if (e is CancellationException) return false
    val text = buildString {
        e.message?.let { append(it) }
        e.cause?.message?.let {
            if (isNotEmpty()) append(' ')
            append(it)
        }
    }
    // The match is case-insensitive on the message and its direct cause; any text containing "eof"
    // counts as recoverable.
    return text.contains("no more data available", ignoreCase = true) ||
        text.contains("connection is not available: CLOSED", ignoreCase = true) ||
        text.contains("broken pipe", ignoreCase = true) ||
        text.contains("eof", ignoreCase = true)
}

fun Map<String, BinaryData>.withoutMetadataRequestState(): Map<String, BinaryData> =
    this - "messenger.meta_request.last_attempt_ms" - "messenger.meta_request.attempt_count"

/**
 * Recorded metadata request attempt count, treated as 0 once the last attempt
 * is at least [resetAfterMs] old.
 */
fun Map<String, BinaryData>.effectiveMetadataRequestAttemptCount(
    nowMs: Long,
    resetAfterMs: Long,
): Int {
    val lastAttempt = metadataRequestLastAttemptMs()
    // A last attempt at least resetAfterMs old restarts the count. With no recorded time, the
    // stored count stands.
    if (lastAttempt != null && nowMs - lastAttempt >= resetAfterMs) return 0
    return metadataRequestAttemptCount()
}

fun metadataRequestBackoffMs(attemptCount: Int): Long {
    // Negative counts act as 0 and counts above 10 as 10. So 0 gives 30,000 ms, 3 gives 240,000
    // ms, and 10 or more gives 30,720,000 ms.
    val exponent = attemptCount.coerceIn(0, 10)
    return minOf(30_000L shl exponent, 24L * 60L * 60L * 1_000L)
}

fun Map<String, BinaryData>.withMetadataRequestAttempt(
    attemptedAtMs: Long,
    attemptCount: Int,
): Map<String, BinaryData> = this +
    ("messenger.meta_request.last_attempt_ms" to BinaryData.fromUtf8(attemptedAtMs.toString())) +
    ("messenger.meta_request.attempt_count" to BinaryData.fromUtf8(attemptCount.toString()))

/**
 * For a direct room without its own peer display name hint, copies the hint
 * from [localGroup], if any.
 */
fun Group.withLocalDirectPeerDisplayNameHintFrom(localGroup: Group?): Group {
    if (!isDirectRoom) return this
    if (directPeerDisplayNameHint() != null) return this
    val peerName = localGroup?.directPeerDisplayNameHint()
    return withDirectPeerDisplayNameHint(peerName)
}

fun normalizeGroupName(name: String?): String? {
    // Whitespace-only names become null.
    return name?.trim()?.takeIf { it.isNotEmpty() }
}
