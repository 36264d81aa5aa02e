/*
 * Wraps a message retry as a no-argument callback that starts the suspending retry in the given
 * scope and returns at once.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.GroupId
import selnero.MessageId

internal class RetryMessageLaunch(
    private val scope: CoroutineScope,
    private val onRetryMessage: suspend (GroupId, MessageId) -> Unit,
    private val group: GroupSummary,
    private val message: RoomMessageSummary,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a new coroutine, so repeated calls run separate retries.
        scope.launch {
            RetryMessageAction(
                onRetryMessage = onRetryMessage,
                group = group,
                message = message,
            )()
        }
    }
}
