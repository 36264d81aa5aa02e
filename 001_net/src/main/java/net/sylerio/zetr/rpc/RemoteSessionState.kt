/*
 * Active end-to-end session shared key plus a list of older keys.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.E2eSessionSharedKey

internal data class RemoteSessionState(
    val active: E2eSessionSharedKey,
    val old: List<E2eSessionSharedKey>,
)
