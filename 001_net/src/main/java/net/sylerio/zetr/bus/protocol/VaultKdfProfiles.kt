/*
 * Groups three named key-derivation presets; when decoding, any field left out falls back to the
 * defaults here.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultKdfProfiles(
    val medium: VaultKdfPolicy = VaultKdfPolicy(memoryKiB = 65_536, iterations = 3),
    val paranoid: VaultKdfPolicy = VaultKdfPolicy(memoryKiB = 262_144, iterations = 4),
    val testOnly: VaultKdfPolicy = VaultKdfPolicy(memoryKiB = 64, iterations = 1, parallelism = 1, saltLen = 16, outLen = 64),
)
