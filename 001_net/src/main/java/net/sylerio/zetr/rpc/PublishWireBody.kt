package net.sylerio.zetr.rpc

import selnero.pack

/**
 * Publish `wireBody` to `recipient` as a P2P message packed into a
 * `ClientBlock`, returning the published block id.
 *
 * Exceptions are not caught here; they propagate to the caller.
 */
internal suspend fun MessengerSyncService.publishWireBody(
    recipient: net.sylerio.zetr.bus.protocol.BinaryData,
    wireBody: selnero.MessageBody,
): net.sylerio.zetr.bus.protocol.BlockId {
    // Addressed to `recipient` alone, the payload is `wireBody` wrapped in a P2PMessage and
    // packed, so the receiver unpacks one P2PMessage.
    val block = net.sylerio.zetr.bus.protocol.ClientBlock(
        port = 410u,
        fromPort = 411u,
        payload = selnero.P2PMessage(wireBody).pack(),
        recipients = listOf(net.sylerio.zetr.bus.protocol.PrincipalId(recipient)),
    )
    return context.clientSession.publish(block)
}
