/*
 * Serializable message wrapping a list of BinaryData records, in the order given.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultAliasHeadsResponse(
    val records: List<BinaryData>,
)
