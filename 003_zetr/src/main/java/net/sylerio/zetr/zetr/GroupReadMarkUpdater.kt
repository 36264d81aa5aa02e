/*
 * Sends one group read mark through the app session and discards any thrown exception.
 */
package net.sylerio.zetr.zetr

internal class GroupReadMarkUpdater(
    private val session: MessengerClientAppSession,
    private val group: GroupSummary,
    private val newestVisibleMs: Long,
) {
    suspend operator fun invoke() {
        // Best-effort: failures are swallowed
        runCatching { session.updateGroupReadMark(group.id, newestVisibleMs) }
    }
}
