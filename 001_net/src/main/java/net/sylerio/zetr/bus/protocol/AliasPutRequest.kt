/*
 * Wraps exactly one AliasPointer in a serializable record that carries no other fields.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AliasPutRequest(
    val pointer: AliasPointer,
)
