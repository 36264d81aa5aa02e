/*
 * Transaction step that records a failed outbox send and marks the message FAILED, with both
 * writes inside the caller's transaction. The stored failure text is the exception message from
 * result. It is null if result succeeded or its exception carries no message.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import selnero.GroupMessage
import selnero.GroupMessageStatus

internal class DrainOutboxMarkFailed(
    private val outbox: GroupOutboxRepository,
    private val message: GroupMessage,
    private val result: Result<*>,
    private val service: MessengerSyncService,
    private val messages: MessagesRepository,
    private val currentEntry: QueuedGroupMessage,
) : suspend (PersonalSelfStore.Transaction) -> Boolean {
    override suspend operator fun invoke(tx: PersonalSelfStore.Transaction): Boolean {
        outbox.updateFailure(
            tx, message.messageId,
            result.exceptionOrNull()?.message,
            Clock.System.now().toEpochMilliseconds(),
        )
        // The promotion's Boolean is returned unchanged to whoever runs this step.
        return service.promoteOutgoingMessageStatus(
            tx, messages, message.groupId, message.messageId, GroupMessageStatus.FAILED, currentEntry.messagePageIndex
        )
    }
}
