/*
 * Serializable, file-private record pairing a client init with a server init.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
private data class Transcript(
    val initA: ClientInit,
    val initB: ServerInit,
)
