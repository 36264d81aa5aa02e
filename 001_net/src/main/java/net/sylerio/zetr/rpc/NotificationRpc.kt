/*
 * Declares four notification commands. Each pairs a dotted method name with three serializers: a
 * String serializer, then the request serializer, then the result serializer. Callers pass one of
 * these to an RPC client's exec. Unregister sends raw BinaryData rather than a wrapper type, and
 * markRead returns Unit like unregister.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData

object NotificationRpc {
    val register = Command(
        "notifications.register",
        String.serializer(),
        NotificationRegisterRequest.serializer(),
        NotificationRegisterResult.serializer(),
    )

    val unregister = Command(
        "notifications.unregister",
        String.serializer(),
        BinaryData.serializer(),
        Unit.serializer(),
    )

    val checkNew = Command(
        "notifications.checkNew",
        String.serializer(),
        NotificationCheckNewRequest.serializer(),
        NotificationCheckNewResult.serializer(),
    )

    val markRead = Command(
        "notifications.markRead",
        String.serializer(),
        NotificationMarkReadRequest.serializer(),
        Unit.serializer(),
    )
}
