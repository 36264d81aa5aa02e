package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.update

import selnero.GroupMessage
import selnero.MessageId

private suspend fun ManagedMessengerClientAppSession.onGroupMessage(message: GroupMessage) {
    // Only new messages (not updates) are queued, each message id at most once.
    if (message.body.updatesMessageId == MessageId.EMPTY) {
        _pendingInboundMessages.update { current ->
            if (current.any { it.body.messageId == message.body.messageId }) current else current + message
        }
    }
    // Bumps the version for every group message, including updates and duplicates that were not
    // queued.
    bumpMessengerVersion()
}
