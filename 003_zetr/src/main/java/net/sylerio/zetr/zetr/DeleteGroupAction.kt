/*
 * Binds one group summary to the screen's shared group list and selection state, so a caller can
 * delete that group with a single run call.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.GroupId

internal class DeleteGroupAction(
    private val summary: GroupSummary,
    private val session: AuthenticatedSession,
    private val groups: SnapshotStateList<GroupSummary>,
    private val selectedGroupId: MutableState<GroupId?>,
    private val singlePaneDetailVisible: MutableState<Boolean>,
) {
    /**
     * Suspends until deleteGroupAndUpdateUi returns; the summary fixed at construction decides
     * which group goes, so each instance targets exactly one group.
     */
    suspend fun run() {
        deleteGroupAndUpdateUi(
            session = session,
            groups = groups,
            selectedGroupId = selectedGroupId,
            singlePaneDetailVisible = singlePaneDetailVisible,
            summary = summary,
        )
    }
}
