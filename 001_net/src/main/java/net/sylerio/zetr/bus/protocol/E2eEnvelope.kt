package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * End-to-end encrypted envelope for Host Bus messages.
 *
 * The relay may read sender and recipient routing fields, but must treat the
 * cryptographic fields as opaque. Profile-specific fields are nullable so v1
 * can start with the symmetric hash/BLAKE2b profile.
 */
@Serializable
data class E2eEnvelope(
    @Unsigned
    val schemaVersion: Int = 1,

    val profile: E2eCipherProfile = E2eCipherProfile.SYMMETRIC_BLAKE2B_V1,

    val sender: PrincipalId,

    /**
     * Current relay-facing delivery destination.
     */
    val recipient: PrincipalId,

    /**
     * Optional profile-specific key material, null by default.
     */
    val senderEphemeralPublic: BinaryData? = null,

    val recipientPrekeyId: BinaryData? = null,
    val recipientPrekeyClaimId: BinaryData? = null,
    val wrappedSharedKey: BinaryData? = null,

    val nonce: BinaryData,
    val ciphertext: BinaryData,
    val mac: BinaryData,
)
