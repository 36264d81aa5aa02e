/*
 * Saves an empty draft for the given group and discards any failure the save raises.
 */
package net.sylerio.zetr.zetr

internal suspend fun persistEmptyGroupDraft(
    session: AuthenticatedSession,
    group: GroupSummary,
) {
    runCatching {
        saveGroupDraft(
            session = session,
            groupId = group.id,
            draft = "",
        )
    }
}
