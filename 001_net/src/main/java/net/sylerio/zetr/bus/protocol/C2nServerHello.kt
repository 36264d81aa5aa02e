package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Server reply to the initial hello message.
 */
@Serializable
data class C2nServerHello(
    /** Protocol version used by the server for this hello exchange. */
    @Unsigned val protocolVersion: Int = 1,

    /** Server DH public key. */
    val serverDhPublic: BinaryData,

    /** Nonce sent by the server with this hello. */
    val helloNonce: BinaryData,

    /** Authentication method selected for the session. */
    val selectedAuthMethod: String = "none",

    /** Node signing public key, if any. */
    val nodeSigningPublicKey: BinaryData? = null,

    /** Node proof signature, if any. */
    val nodeProofSignature: BinaryData? = null,

    /** Maximum session age in seconds (31 days by default). */
    val maxSessionAgeSec: Long = 31L * 24L * 60L * 60L,

    /** Optional padding. */
    private val padding: BinaryData = BinaryData.EMPTY,
)
