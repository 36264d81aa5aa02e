/*
 * Serializable vault policy that groups the KDF profile, decoy timing, filler and online throttle
 * settings, with an unsigned blob size cap whose default is 1 shl 20 = 1,048,576 bytes.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultPolicyConfig(
    val kdfProfiles: VaultKdfProfiles = VaultKdfProfiles(),
    val decoyTiming: VaultDecoyTimingConfig = VaultDecoyTimingConfig(),
    val filler: VaultFillerConfig = VaultFillerConfig(),
    val onlineThrottle: VaultOnlineThrottleConfig = VaultOnlineThrottleConfig(),
    @Unsigned val maxEncryptedBlobBytes: Int = (1 shl 20),
    val allowTestOnlyProfile: Boolean = false,
)
