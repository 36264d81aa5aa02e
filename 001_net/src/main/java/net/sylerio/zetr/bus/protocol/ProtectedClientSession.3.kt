package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.yield

// Private suspending helpers that publish a block over a list of E2E outbound routes: one sends
// to every route and keeps the first success, the other tries routes in turn until one succeeds.
class ProtectedClientSession : ClientSession {

    private suspend fun publishFanout(
        block: ClientBlock,
        sender: BinaryData,
        ownerRecipient: BinaryData,
        routes: List<E2eOutboundRoute>,
    ): BlockId {
        var result: BlockId? = null
        var lastFailure: Throwable? = null
        for (route in routes) {
            // Throws if this coroutine was cancelled, stopping between routes.
            yield()
            val publishResult = runCatching {
                publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial)
            }
            if (publishResult.isSuccess) {
                // Every route is still tried, but only the first BlockId is returned.
                if (result == null) {
                    result = publishResult.getOrNull()
                }
            } else {
                // Failed routes release their claim; successful ones keep it.
                releaseClaimIfNeeded(ownerRecipient, route)
                lastFailure = publishResult.exceptionOrNull()
            }
        }
        // One success is enough. Only all-failed or empty routes throw, with the last failure as
        // cause, or null when empty.
        return result ?: throw IllegalStateException("failed to publish to all E2E routes", lastFailure)
    }

    private suspend fun publishFallback(
        block: ClientBlock,
        sender: BinaryData,
        ownerRecipient: BinaryData,
        routes: List<E2eOutboundRoute>,
    ): BlockId {
        var result: Result<BlockId>? = null
        var lastFailure: Throwable? = null
        var successIndex = -1
        // forEachIndexed cannot break, so once successIndex is set, later iterations return at
        // once; those routes are released after the loop.
        routes.forEachIndexed { index, route ->
            if (successIndex != -1) return@forEachIndexed
            yield()
            val publishResult = runCatching {
                publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial)
            }
            if (publishResult.isSuccess) {
                result = publishResult
                successIndex = index
                return@forEachIndexed
            }
            releaseClaimIfNeeded(ownerRecipient, route)
            lastFailure = publishResult.exceptionOrNull()
        }
        val successResult = result ?: throw IllegalStateException(
            "failed to publish with E2E fallback routes",
            lastFailure,
        )
        // Routes after the successful one were never used, so their claims are released.
        routes.drop(successIndex + 1).forEach { route ->
            yield()
            releaseClaimIfNeeded(ownerRecipient, route)
        }
        return requireNotNull(successResult.getOrNull())
    }

}
