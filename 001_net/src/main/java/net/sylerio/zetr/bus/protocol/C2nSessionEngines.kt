package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.produceIn

// Collects the connection's incoming frames into a channel bound to this scope.
internal fun CoroutineScope.incomingChannel(connection: C2nByteConnection) =
    connection.incoming.produceIn(this)
