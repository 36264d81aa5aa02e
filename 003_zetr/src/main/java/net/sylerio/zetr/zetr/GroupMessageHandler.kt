package net.sylerio.zetr.zetr

import selnero.GroupMessage

/**
 * Passes each group message to [onEarlyPreview], then fires a desktop
 * notification.
 */
internal class GroupMessageHandler(
    private val onEarlyPreview: suspend (GroupMessage) -> Unit,
) {
    suspend operator fun invoke(message: GroupMessage) {
        // The preview runs first; if it throws, no notification is shown.
        onEarlyPreview(message)
        JvmDesktopNotifications.onMessageArrived(message)
    }
}
