// Stand-in for the node, which is not in this repository: notification keys and pings.
package net.sylerio.zetr.node

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.NotificationPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.NotificationCheckNewResult
import net.sylerio.zetr.rpc.NotificationRegisterResult
import net.sylerio.zetr.rpc.NotificationRpc

/**
 * A notification session registers its own key for a device. When a block is relayed to a user,
 * every key registered for one of that user's devices (the part before '/' of the endpoint ids
 * its sessions present) gets a Ping with its next seq and its unread count; marking read sends a
 * Read. A key registered on the user's own principal is pinged as well.
 */
internal class NotificationService(private val relay: NodeRelay) {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-notification")), NotificationPorts.NOTIFICATION_RPC)

    private class Registration(val deviceId: String) {
        var seq = 0L
        var readUpTo = 0L
    }

    private val lock = Mutex()
    private val registrations = HashMap<PrincipalId, Registration>()

    init {
        service.on(NotificationRpc.register, NotificationRegisterResult.serializer()) { call, request ->
            if (request.pubKey != call.caller.value) throw RpcFailure("forbidden", "a session registers its own key only")
            lock.withLock {
                val current = registrations[call.caller]
                if (current == null || current.deviceId != request.deviceId) {
                    registrations[call.caller] = Registration(request.deviceId)
                }
            }
            NotificationRegisterResult(keyIdOf(request.pubKey))
        }
        service.on(NotificationRpc.unregister, Unit.serializer()) { call, keyId ->
            lock.withLock {
                if (keyId == keyIdOf(call.caller.value)) registrations.remove(call.caller)
            }
        }
        service.on(NotificationRpc.checkNew, NotificationCheckNewResult.serializer()) { call, request ->
            val latest = lock.withLock { registrations[call.caller]?.seq ?: 0L }
            NotificationCheckNewResult(hasNew = latest > request.lastSeenSeq, latestSeq = latest)
        }
        service.on(NotificationRpc.markRead, Unit.serializer()) { call, request ->
            val readUpTo = lock.withLock {
                val registration = registrations[call.caller] ?: return@withLock null
                registration.readUpTo = maxOf(registration.readUpTo, minOf(request.upToSeq, registration.seq))
                registration.readUpTo
            }
            if (readUpTo != null) send(call.caller, NotificationEvent.Read(readUpTo))
        }
    }

    /** Pings the notification keys of each recipient; the sender is not pinged for its own copy. */
    suspend fun onRelayed(sender: PrincipalId, recipients: Collection<PrincipalId>) {
        for (recipient in recipients.distinct()) {
            if (recipient == sender) continue
            val devices = relay.endpointIdsOf(recipient).map { it.unsafeByteArray.decodeToString().substringBefore('/') }.toSet()
            val pings = lock.withLock {
                registrations.filter { (key, registration) -> key == recipient || registration.deviceId in devices }
                    .map { (key, registration) ->
                        registration.seq += 1
                        key to NotificationEvent.Ping(registration.seq, (registration.seq - registration.readUpTo).toInt())
                    }
            }
            for ((key, ping) in pings) send(key, ping)
        }
    }

    private suspend fun send(key: PrincipalId, event: NotificationEvent) {
        val block = ClientBlock(
            from = service.principal,
            fromPort = NotificationPorts.NOTIFICATION_RPC,
            port = NotificationPorts.NOTIFICATION_RPC,
            recipients = listOf(key),
            payload = WireCodec.pack(NotificationEvent.serializer(), event),
        )
        relay.relay(DeliveredClientBlock(block.blockId, block), listOf(key))
    }

    private fun keyIdOf(pubKey: BinaryData): BinaryData = WireCodec.hash(pubKey)
}
