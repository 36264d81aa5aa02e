/*
 * Serializable key-derivation settings; callers must give memory and iterations, while the others
 * default.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultKdfPolicy(
    @Unsigned val memoryKiB: Int,
    @Unsigned val iterations: Int,
    @Unsigned private val parallelism: Int = 1,
    @Unsigned val saltLen: Int = 16,
    @Unsigned val outLen: Int = 64,
)
