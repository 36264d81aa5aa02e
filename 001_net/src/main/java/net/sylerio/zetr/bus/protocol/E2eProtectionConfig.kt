/*
 * Default end-to-end protection settings: strict inbound only, preferred delivery with fallback,
 * inbound replays rejected using a replay cache size of 4096, and default session rotation.
 */
package net.sylerio.zetr.bus.protocol

data class E2eProtectionConfig(
    val strictInboundOnly: Boolean = true,
    val deliveryMode: E2eDeliveryMode = E2eDeliveryMode.PREFERRED_WITH_FALLBACK,
    val rejectInboundReplays: Boolean = true,
    val inboundReplayCacheSize: Int = 4096,
    val sessionRotation: E2eSessionRotationConfig = E2eSessionRotationConfig(),
)
