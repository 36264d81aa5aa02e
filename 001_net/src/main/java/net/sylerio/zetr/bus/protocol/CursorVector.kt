/*
 * Holds producer and sequence entries in a serializable list that defaults to empty when omitted.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CursorVector(
    val entries: List<CursorEntry> = emptyList()
)
