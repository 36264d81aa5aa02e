/*
 * Handles each block delivered on an inbound flow. It first persists the block through the sync
 * service, then commits its id on the client session, then hands it to the caller's callback.
 * Every trace line names the block by the first eight hex characters of its id.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.FlowCollector
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

internal class CollectIncomingCollector(
    private val service: MessengerSyncService,
    private val onAccepted: suspend (DeliveredClientBlock) -> Unit,
) : FlowCollector<DeliveredClientBlock> {
    override suspend fun emit(delivered: DeliveredClientBlock) {
        try {
            val accepted = service.persistInboundDelivery(delivered)
            // A false result means the block was not taken in, so it is neither committed nor
            // passed to onAccepted.
            if (!accepted) {
                service.trace("inbound ignored block=${delivered.blockId.toHex().take(8)}")
                return
            }
            // A commit failure is only traced, and the block still counts as accepted, so
            // onAccepted runs anyway.
            runCatching { service.context.clientSession.commit(delivered.blockId) }
                .onFailure { error ->
                    service.trace(
                        "inbound commit-failed block=${delivered.blockId.toHex().take(8)} " +
                            "error=${error.message}"
                    )
                }
            service.trace("inbound accepted block=${delivered.blockId.toHex().take(8)}")
            // An exception thrown by the callback is caught below and traced under the
            // persist-failed label.
            onAccepted(delivered)
        } catch (error: Throwable) {
            service.trace(
                "inbound persist-failed block=${delivered.blockId.toHex().take(8)} " +
                    "error=${error.message}"
            )
            // Failures are only traced; collection of the stream continues.
        }
    }
}
