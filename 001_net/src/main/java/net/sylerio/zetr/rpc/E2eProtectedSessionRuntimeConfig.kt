/*
 * Options for a protected E2E session runtime: prekey rotation at open and in a loop, the rotation
 * scope, outbound queueing, vault restore timeout and session cache lifetime.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

/**
 * Every field except initialVaultRestoreTimeout has a default, so callers must always pass that
 * one, even if only as null.
 */
data class E2eProtectedSessionRuntimeConfig(
    val rotateOnOpen: Boolean = false,
    val failOnInitialRotationError: Boolean = false,
    val startRotationLoop: Boolean = true,
    val rotationConfig: E2ePrekeyRotationConfig = E2ePrekeyRotationConfig(),
    val rotationScope: CoroutineScope? = null,
    val reliableOutboundQueue: E2eReliableQueueConfig = E2eReliableQueueConfig(),
    val initialVaultRestoreTimeout: Duration?,
    val sessionCacheTtlSec: Long = 0,
)
