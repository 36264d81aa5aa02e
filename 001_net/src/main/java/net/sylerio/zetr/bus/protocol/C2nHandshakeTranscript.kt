package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Private top-level class, so only code in this file can construct or serialize it.
 */
@Serializable
private data class C2nHandshakeTranscript(
    val clientHello: C2nClientHello,
    val serverHello: C2nServerHello,
)
