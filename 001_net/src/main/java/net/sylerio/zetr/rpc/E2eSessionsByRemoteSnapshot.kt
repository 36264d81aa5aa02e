/*
 * Serializable list of per-remote session entries, empty by default.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2eSessionsByRemoteSnapshot(
    val entries: List<E2eSessionsByRemoteEntry> = emptyList(),
)
