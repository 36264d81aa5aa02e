/*
 * Delivers RPC results arriving on a port to the calls waiting for them. Each block is filtered by
 * sender id and port, decoded outside the lock, and matched by serial to a wait handle in
 * rpc.waitHandles while holding rpc.access. It is then checked against the signing the handle
 * needs, committed, and used to complete or fail that handle's result. Cancellation fails every
 * waiting call, while other errors are printed and swallowed.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.ClientPortConnection
import net.sylerio.zetr.bus.protocol.PortIncomingBlock

internal class RpcClientIncomingCollector(
    private val rpc: RpcClient,
    private val scope: CoroutineScope,
    private val sender: ClientPortConnection,
) : FlowCollector<PortIncomingBlock> {

    override suspend fun emit(value: PortIncomingBlock) {
        try {
            with(value) {
                // blocks that do not come from the remote peer are committed and skipped
                if( fromId != rpc.remoteId && fromId != rpc.expectedSignerId || fromPort != rpc.remotePort ) {
                    scope.runCatching { commit() }
                    return
                }
                // yield() allows cancellation early
                yield()
                val result = RpcWireCodec.decodeResult(payload)
                yield()
                // Both result variants carry toSerial, and the handle is read under the lock so a
                // concurrent removal cannot race the lookup.
                val pending = rpc.access.withLock {
                    val serial = when (val r = result.body) {
                        is Command.Result.Error -> r.toSerial
                        is Command.Result.Ok -> r.toSerial
                    }
                    rpc.waitHandles[serial]?.let { handle ->
                        RpcClient.PendingResult(
                            serial = serial,
                            handle = handle,
                            result = result,
                        )
                    }
                }

                // No handle means the serial is unknown or was already removed, so a duplicate
                // response for an answered serial is committed and dropped here.
                if (pending == null) {
                    rpc.trace(
                        "incoming unexpected " +
                            "localPort=${sender.port} fromPort=$fromPort",
                    )
                    scope.runCatching { commit() }
                    return
                }

                // A handle that demands signing fails with RpcSecurityException on an unsigned
                // result, and its removal makes any later block with that serial unexpected.
                if (pending.handle.requireSignedResponse && result.wireType != RpcWireType.SIGNED) {
                    scope.runCatching { commit() }
                    rpc.access.withLock {
                        rpc.waitHandles.remove(pending.serial)
                        pending.handle.result.completeExceptionally(
                            RpcSecurityException("signed rpc response required"),
                        )
                    }
                    return
                }

                if (result.wireType == RpcWireType.SIGNED) {
                    // A signed result still fails when expectedSignerId is absent from its signer
                    // set.
                    if (!result.signedById.contains(rpc.expectedSignerId)) {
                        scope.runCatching { commit() }
                        rpc.access.withLock {
                            rpc.waitHandles.remove(pending.serial)
                            pending.handle.result.completeExceptionally(
                                RpcSecurityException("rpc response is not signed by " +
                                        "expected principal: ${rpc.expectedSignerId}; " +
                                        "actual=${result.signedById}")
                            )
                        }
                        return
                    }
                }

                // The block is committed before the handle is removed and completed.
                scope.runCatching { commit() }
                rpc.access.withLock {
                    rpc.waitHandles.remove(pending.serial)
                    pending.handle.result.complete(pending.result)
                }
                rpc.trace(
                    "incoming result localPort=${sender.port} " +
                        "serial=${pending.serial} cmd=${pending.handle.commandLabel}",
                )
            }
        } catch (e: CancellationException) {
            // Every waiting call is cancelled with the same exception and the map emptied before
            // rethrowing, so cancellation stops the collection.
            rpc.access.withLock {
                rpc.waitHandles.values.forEach { handle ->
                    handle.result.cancel(e)
                }
                rpc.waitHandles.clear()
            }
            throw e
        } catch (e: Throwable) {
            // Other failures, such as a decode error, complete no handle; the block is still
            // committed and emit returns normally.
            println("Unexpected error in remote interface: ${e.message}")
            e.printStackTrace()
            scope.runCatching {
                value.commit()
            }
        }
    }
}
