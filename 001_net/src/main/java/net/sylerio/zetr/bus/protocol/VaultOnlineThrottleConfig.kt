/*
 * Serializable settings: a failure limit per window, a window length and a cooldown, defaulting to
 * 8, 60_000 and 300_000, with each field marked @Unsigned.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultOnlineThrottleConfig(
    @Unsigned val maxFailuresPerWindow: Int = 8,
    @Unsigned val windowMs: Int = 60_000,
    @Unsigned val cooldownMs: Int = 300_000,
)
