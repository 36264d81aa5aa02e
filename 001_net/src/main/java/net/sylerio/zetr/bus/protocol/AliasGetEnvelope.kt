/*
 * Serializable carrier of a packed alias record and a nonce; schemaVersion defaults to 1 and is
 * marked unsigned.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AliasGetEnvelope(
    @Unsigned
    val schemaVersion: Int = 1,
    val aliasRecordPacked: BinaryData,
    val responseNonce: BinaryData,
)
