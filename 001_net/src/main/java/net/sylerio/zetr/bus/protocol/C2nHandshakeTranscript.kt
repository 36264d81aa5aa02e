package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Internal to the module; C2nWire packs and hashes it.
 */
@Serializable
internal data class C2nHandshakeTranscript(
    val clientHello: C2nClientHello,
    val serverHello: C2nServerHello,
)
