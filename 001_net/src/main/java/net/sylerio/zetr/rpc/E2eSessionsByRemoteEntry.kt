/*
 * Serializable record pairing one remote principal with its active shared key and an optional list
 * of older shared keys.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.E2eSessionSharedKey
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class E2eSessionsByRemoteEntry(
    val remote: PrincipalId,
    val active: E2eSessionSharedKey,
    val old: List<E2eSessionSharedKey> = emptyList(),
)
