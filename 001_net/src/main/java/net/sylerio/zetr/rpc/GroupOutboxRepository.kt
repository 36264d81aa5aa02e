package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.ListSerializer

/**
 * Built once and reused for the whole list of queued group messages.
 */
private val GROUP_OUTBOX_SERIALIZER = ListSerializer(QueuedGroupMessage.serializer())
