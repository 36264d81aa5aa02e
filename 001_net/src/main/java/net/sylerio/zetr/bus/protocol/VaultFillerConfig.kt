/*
 * Holds serializable filler size settings, defaulting to an 8 KiB maximum, a 256-byte minimum cap
 * and a divisor of 8.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultFillerConfig(
    @Unsigned val maxBytes: Int = 8 * 1024,
    @Unsigned val minCapBytes: Int = 256,
    @Unsigned val sizeDivisor: Int = 8,
)
