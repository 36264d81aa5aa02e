/*
 * Acts as a suspend function value that stores an edited message body locally, then bumps a shared
 * counter that signals message views to reload.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.GroupId
import selnero.MessageId

internal class EditMessageHandler(
    private val session: AuthenticatedSession,
    private val messageRefreshToken: MutableState<Int>,
) : suspend (GroupId, MessageId, String) -> Unit {
    override suspend fun invoke(groupId: GroupId, messageId: MessageId, newText: String) {
        updateLocalMessage(
            session = session,
            groupId = groupId,
            messageId = messageId,
            bodyText = newText,
        )
        // The counter bump comes after the local update returns, so readers reload only once the
        // new text is stored.
        messageRefreshToken.value++
    }
}
