/*
 * Builds the coroutine action for deleting all chats. It closes the overflow menu, then passes the
 * session, group list, in-flight flag and all screen state to groupsHomeDeleteAllChatsAndResetUi,
 * and then calls onClearSelfStore.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import selnero.GroupId

/**
 * The steps run in order inside one suspend block, so onClearSelfStore starts only after the reset
 * call returns. If that call throws, the store is not cleared, although the menu has already been
 * collapsed.
 */
internal fun groupsHomeDeleteAllChatsAction(
    onClearSelfStore: suspend () -> Unit,
    menuExpanded: MutableState<Boolean>,
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    deleteAllChatsInFlight: MutableState<Boolean>,
    selectedGroupId: MutableState<GroupId?>,
    infoOpen: MutableState<Boolean>,
    newGroupOpen: MutableState<Boolean>,
    singlePaneDetailVisible: MutableState<Boolean>,
    searchExpanded: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    messageRefreshToken: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    groupsHomeSetMenuExpanded(menuExpanded = menuExpanded, expanded = false)
    groupsHomeDeleteAllChatsAndResetUi(
        session = session,
        groups = groups,
        deleteAllChatsInFlight = deleteAllChatsInFlight,
        selectedGroupId = selectedGroupId,
        infoOpen = infoOpen,
        newGroupOpen = newGroupOpen,
        singlePaneDetailVisible = singlePaneDetailVisible,
        searchExpanded = searchExpanded,
        searchQuery = searchQuery,
        messageRefreshToken = messageRefreshToken,
        snackbarHostState = snackbarHostState,
    )
    onClearSelfStore()
}
