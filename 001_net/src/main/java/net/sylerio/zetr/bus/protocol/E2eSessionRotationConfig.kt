package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey

/** Configuration for session transport key rotation. */
data class E2eSessionRotationConfig(
    val enabled: Boolean = false,
    val maxKeyAgeSec: Long = 30L * 24 * 60 * 60,
    val hardMaxKeyAgeSec: Long = 45L * 24 * 60 * 60,
    val oldKeyRetainSec: Long = 7L * 24 * 60 * 60,
    val negotiationTimeoutSec: Long = 5L * 60,
    val retryIntervalSec: Long = 30L,
    val maxRetries: Int = 3,
    val maxClockSkewSec: Long = 10L * 60,
    val signingKey: SigningSecretKey? = null,
)
