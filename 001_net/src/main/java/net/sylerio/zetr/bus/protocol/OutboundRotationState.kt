package net.sylerio.zetr.bus.protocol

/**
 * Outbound rotation state.
 */
internal data class OutboundRotationState(
    val oldKeyId: BinaryData,
    val initNonce: BinaryData,
    val initSecret: net.sylerio.crypto2.DecryptingSecretKey,
    val initPublic: BinaryData,
    val startedAtSec: Long,
    val lastSentAtSec: Long,
    val retries: Int = 0,
    val phase: RotationPhase,
    val ackPublic: BinaryData? = null,
    val candidateKey: BinaryData? = null,
    val candidateKeyId: BinaryData? = null,
)
