/*
 * A serializable snapshot of admin transport counters: Long totals plus a map of failure counts
 * keyed by reason string.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing; any new field must itself
 * be serializable.
 */
@Serializable
data class AdminTransportMetrics(
    val handshakeSuccess: Long,
    val handshakeFailures: Long,
    val handshakeFailureReasons: Map<String, Long>,
    val sessionAuthFailures: Long,
    val frameDecryptFailures: Long,
    val reconnectAttempts: Long,
    val endpointDialFailures: Long,
    val rekeyAttempts: Long,
    val rekeySuccess: Long,
    val rekeyFailures: Long,
    val malformedFrames: Long,
    val frameLimitRejects: Long,
    val c2nAcceptQueueRejects: Long,
    val c2nFrameQueueOverflows: Long,
    val c2nOversizeFrames: Long,
    val c2nSessionLimitRejects: Long,
    val probeRttLastMs: Long,
    val probeTimeouts: Long,
)
