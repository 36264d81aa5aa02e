/*
 * Acts as a plain function value that selects a group, closing the info and new-group panels and
 * showing the detail pane.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.GroupId

internal class SelectGroupHandler(
    private val selectedGroupId: MutableState<GroupId?>,
    private val infoOpen: MutableState<Boolean>,
    private val newGroupOpen: MutableState<Boolean>,
    private val singlePaneDetailVisible: MutableState<Boolean>,
) : (GroupId) -> Unit {
    override fun invoke(groupId: GroupId) {
        selectedGroupId.value = groupId
        // All four writes happen in one call, so no side panel stays open over the newly chosen
        // group.
        infoOpen.value = false
        newGroupOpen.value = false
        singlePaneDetailVisible.value = true
    }
}
