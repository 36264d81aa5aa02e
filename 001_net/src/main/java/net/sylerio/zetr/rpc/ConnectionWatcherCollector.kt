/*
 * Watches a flow of connection states and fails the client's pending calls whenever a
 * non-connected state arrives after the connection was up at least once; the shared boolean ref
 * remembers that first connect across emissions.
 */
package net.sylerio.zetr.rpc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.ConnectionUnavailableException

internal class ConnectionWatcherCollector<T>(
    private val wasConnected: Ref.BooleanRef,
    private val client: RpcClient,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val state = value as ConnectionState
        if (state == ConnectionState.CONNECTED) {
            wasConnected.element = true
        } else if (wasConnected.element) {
            client.failPending(
                ConnectionUnavailableException("connection is not available: $state")
            )
        }
    }
}
