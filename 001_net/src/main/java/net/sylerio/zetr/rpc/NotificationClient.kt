/*
 * Talks to a remote notification node over one RPC port. register sends a public key and device id
 * through RpcClient and hands back the returned key id. openEventStream opens its own connection
 * on that port and turns each incoming block into a NotificationEvent. The constructor passes
 * config's wait, busy-retry and authentication settings to RpcClient, and the expected signer
 * defaults to the remote id.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.NotificationPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.open

class NotificationClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-notification")),
    expectedSignerId: PrincipalId = remoteId,
    config: RpcClientConfig = RpcClientConfig(),
) {
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = remoteId,
        expectedSignerId = expectedSignerId,
        remotePort = NotificationPorts.NOTIFICATION_RPC,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = config.useAuthentication,
    )

    suspend fun register(pubKey: BinaryData, deviceId: String): BinaryData {
        // Only keyId is taken from the register result.
        val result = rpc.exec(NotificationRpc.register, NotificationRegisterRequest(pubKey, deviceId))
        return result.keyId
    }

    suspend fun openEventStream(): Flow<NotificationEvent> {
        // The stream reads from the session directly, bypassing rpc.exec.
        val connection = rpc.clientSession.open(NotificationPorts.NOTIFICATION_RPC)
        // Each incoming block is committed before its payload is decoded into an event.
        return connection.incoming.map { block ->
            block.commit()
            WireCodec.unpack(NotificationEvent.serializer(), block.payload)
        }
    }
}
