/*
 * Builds the signed-in home screen and the store loaders behind it. Each suspend loader opens a
 * PersonalSelfStore on the IO dispatcher, reads one kind of data (a draft, contacts or per-group
 * message states) and closes the store in a finally block. GroupsHomeScreen collects the
 * connection state and the messenger version and reloads contacts, then groups, through
 * produceState whenever they change. It hands the lists to GroupsHomeLayout, which copies them
 * into snapshot lists that the create, delete and contact actions receive, and keeps selection,
 * pane and dialog flags in remembered state. From those flags the layout picks the detail
 * destination, the list pane filters the groups, the new-group pane builds the member selection,
 * and the invite dialogs create or redeem invite codes.
 */
package net.sylerio.zetr.zetr

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.ContactsRepository
import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.GroupMessageState
import net.sylerio.zetr.rpc.MessagesRepository
import net.sylerio.zetr.rpc.PersonalSelfStore
import selnero.Contact
import selnero.GroupId
import selnero.parseInviteUrl

/**
 * Returns the saved draft text for one group, or an empty string when the session has no app
 * session or vault id, or when opening the store or loading the draft throws, since getOrNull
 * turns a failure into null and orEmpty turns null into an empty string.
 */
internal suspend fun loadGroupDraft(
    session: AuthenticatedSession,
    groupId: BinaryData,
): String = withContext(Dispatchers.IO) {
    // Both early returns leave before any store is opened, so nothing needs closing on these
    // paths.
    val appSession = session.appSession ?: return@withContext ""
    val vaultId = session.vaultId ?: return@withContext ""
    runCatching {
        // The store is built inside runCatching, so a failing constructor also ends in an empty
        // string rather than an exception.
        val store = PersonalSelfStore(
            session = appSession.rpcSession,
            ownerPrincipalId = session.principalId,
            ownerSigningKey = session.signingKey,
            vaultId = vaultId,
        )
        // The finally block closes the store whether or not loadDraft throws; the exception then
        // still reaches runCatching and becomes an empty string.
        try {
            GroupDraftsRepository(store).loadDraft(groupId)
        } finally {
            store.close()
        }
    }.getOrNull().orEmpty()
}

/**
 * Unlike loadGroupDraft, this loader has no runCatching, so a failure to open the store or load
 * the contacts propagates to the caller once the store is closed. Without an app session or vault
 * id it returns an empty list at once.
 */
internal suspend fun loadPersistedContacts(session: AuthenticatedSession): List<Contact> = withContext(Dispatchers.IO) {
    val appSession = session.appSession ?: return@withContext emptyList()
    val vaultId = session.vaultId ?: return@withContext emptyList()
    traceHomeUi("contacts-load start")
    val store = PersonalSelfStore(
        session = appSession.rpcSession,
        ownerPrincipalId = session.principalId,
        ownerSigningKey = session.signingKey,
        vaultId = vaultId,
    )
    try {
        ContactsRepository(store).loadContacts().also { contacts ->
            traceHomeUi("contacts-load ok count=${contacts.size}")
            // Only a non-empty result is written to the local data store, so an empty answer from
            // the store leaves the local contacts as they were.
            if (contacts.isNotEmpty()) {
                session.localDataStore?.upsertContacts(contacts)
            }
        }
    } finally {
        // Runs on success and on failure, after the contacts were already copied locally on the
        // success path.
        store.close()
    }
}

/**
 * Loads the message state of each given group in one pass over a single store, combined with the
 * locally kept read marks.
 */
internal suspend fun loadPersistedGroupStates(
    groupIds: Collection<GroupId>,
    session: AuthenticatedSession,
): Map<GroupId, GroupMessageState> = withContext(Dispatchers.IO) {
    // Duplicate ids are dropped first, e.g. [a, b, a] becomes [a, b], so the read-mark map and the
    // trace count each group once.
    val uniqueGroupIds = groupIds.distinct()
    // An empty list returns before the session is checked or a store is opened.
    if (uniqueGroupIds.isEmpty()) return@withContext emptyMap()
    val appSession = session.appSession ?: return@withContext emptyMap()
    val userVaultId = session.vaultId ?: return@withContext emptyMap()

    traceHomeUi("groups-state-load start groups=${uniqueGroupIds.size}")

    val personalStore = PersonalSelfStore(
        session = appSession.rpcSession,
        ownerPrincipalId = session.principalId,
        ownerSigningKey = session.signingKey,
        vaultId = userVaultId,
    )

    try {
        // Locally stored read marks; a group whose mark can't be read counts as never read (0).
        val localReadMarks: Map<GroupId, Long> = session.localDataStore?.let { local ->
            uniqueGroupIds.associateWith { groupId ->
                runCatching { local.lastReadAtMs(groupId) }.getOrDefault(0L)
            }
        } ?: emptyMap()
        // When there is no local data store the map passed here is empty, with no entry for any
        // group, which is not the same as an entry of 0 for each group.
        val states = MessagesRepository(personalStore).loadGroupStates(
            groupIds = uniqueGroupIds,
            ownerPrincipalId = session.principalId,
            localReadMarks = localReadMarks,
        )
        traceHomeUi("groups-state-load ok groups=${states.size}")
        states
    } finally {
        // Closed after the states were built, and also when reading marks or loading states
        // throws; the exception then reaches the caller.
        personalStore.close()
    }
}

/**
 * The signed-in home: the user's groups and contacts, the menu, and the selected group's room or
 * the new-group pane beside them (or instead of them on a narrow window).
 */
@Composable
internal fun GroupsHomeScreen(
    session: AuthenticatedSession,
    status: String,
    updateChecker: AppUpdateChecker?,
    onLogout: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    // May be null; every reader below then falls back to a disconnected state, version 0 and the
    // demo lists.
    val appSession = session.appSession
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the checker, so a different checker gives a new check action.
    val checkForUpdates = remember(updateChecker) { groupsHomeCheckForUpdates(updateChecker) }
    // Without an app session a fixed DISCONNECTED flow keeps collectAsState working; the remember
    // key makes a new app session subscribe to its own flow.
    val connectionState by remember(appSession) {
        appSession?.connectionState ?: MutableStateFlow(ConnectionState.DISCONNECTED)
    }.collectAsState()
    // The messenger bumps its version whenever its data changed (a message or a group arrived),
    // which reloads the lists below.
    val messengerVersion by remember(appSession) {
        (appSession as? MessengerClientAppSession)?.messengerVersion ?: MutableStateFlow(0L)
    }.collectAsState()
    // A counter shared with the layout; it is a key of the groups producer, so raising its value
    // reloads the groups without a connection or messenger change.
    val messageRefreshToken = remember { mutableStateOf(0) }
    // produceState starts from an empty list and restarts its loader whenever the connection
    // state, the app session or the messenger version changes; with no app session the demo
    // contacts are used.
    val contacts by produceState(emptyList<Contact>(), connectionState, appSession, messengerVersion) {
        loadAvailableContacts(
            rpcConnectionState = connectionState,
            appSession = appSession,
            vaultId = session.vaultId,
            useDemoData = appSession == null,
            defaultContacts = demoContacts(),
            session = session,
        )
    }
    // The groups producer also depends on the contacts, so a change of the loaded contacts reloads
    // the groups, and a messenger version bump reloads them at once as well as after the contacts
    // reload.
    val groups by produceState(
        emptyList<GroupSummary>(),
        connectionState,
        appSession,
        contacts,
        messageRefreshToken.value,
        messengerVersion,
    ) {
        loadAvailableGroups(
            rpcConnectionState = connectionState,
            appSession = appSession,
            vaultId = session.vaultId,
            contacts = contacts,
            refreshToken = messageRefreshToken.value,
            useDemoData = appSession == null,
            demoGroups = demoGroups(),
            session = session,
        )
    }
    // The shown name falls back to the first 8 hex characters of the principal id when there is no
    // login, and the endpoint label falls back to the status text. The same connection state is
    // passed as both the rpc and the messenger state, so the connected label depends on that one
    // value.
    GroupsHomeLayout(
        session = session,
        groups = groups,
        contacts = contacts,
        loginName = session.login ?: session.principalId.toHex().take(8),
        rpcState = connectionState,
        messengerState = connectionState,
        endpointLabel = session.connectionProfile?.endpointAddress ?: status,
        onLogout = { coroutineScope.launch { onLogout() } },
        onCheckForUpdates = { coroutineScope(checkForUpdates) },
        updateChecker = updateChecker,
        messageRefreshToken = messageRefreshToken,
        modifier = modifier,
    )
}

/**
 * The home as a layout over already loaded groups and contacts: the list pane with its menu and
 * search, and the detail pane. Below 840dp only one pane is shown at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GroupsHomeLayout(
    session: AuthenticatedSession,
    groups: List<GroupSummary>,
    contacts: List<Contact>,
    loginName: String,
    rpcState: ConnectionState,
    messengerState: ConnectionState,
    endpointLabel: String,
    onLogout: () -> Unit,
    onCheckForUpdates: suspend () -> Unit,
    updateChecker: AppUpdateChecker? = null,
    messageRefreshToken: MutableState<Int> = remember { mutableStateOf(0) },
    modifier: Modifier = Modifier,
) {
    // Scope of the layout; dialogs and menu actions launch their work here, so it is cancelled
    // when the layout leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Snapshot copies of the incoming lists; create, delete and contact actions receive them as
    // mutable lists, and the list pane and new-group pane read them.
    val groupsState = remember { mutableStateListOf<GroupSummary>() }
    val mutableContacts = remember { mutableStateListOf<Contact>() }
    // Every load replaces the shown lists with what the store holds.
    LaunchedEffect(groups) {
        groupsState.clear()
        groupsState.addAll(groups)
    }
    LaunchedEffect(contacts) {
        mutableContacts.clear()
        mutableContacts.addAll(contacts)
    }
    // Only the selected group survives a configuration change, through rememberSaveable and
    // groupIdStateSaver; every other flag below is plain remember and resets.
    val selectedGroupId = rememberSaveable(stateSaver = groupIdStateSaver) { mutableStateOf<GroupId?>(null) }
    val infoOpen = remember { mutableStateOf(false) }
    val newGroupOpen = remember { mutableStateOf(false) }
    // Matters only below 840dp: when true the narrow layout shows the detail pane in place of the
    // list.
    val singlePaneDetailVisible = remember { mutableStateOf(false) }
    val searchExpanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val menuExpanded = remember { mutableStateOf(false) }
    // While true the "Delete all chats" menu item is disabled, so the action cannot be started
    // twice.
    val deleteAllChatsInFlight = remember { mutableStateOf(false) }
    var createInviteOpen by remember { mutableStateOf(false) }
    var redeemInviteOpen by remember { mutableStateOf(false) }
    var updateCheckOpen by remember { mutableStateOf(false) }
    var incidentReportOpen by remember { mutableStateOf(false) }
    // A non-null group opens the delete confirmation dialog for that group.
    var groupPendingDelete by remember { mutableStateOf<GroupSummary?>(null) }
    // The handler holds the four states so selecting a group can set the selection and the pane
    // flags together.
    val onSelectGroup = remember { SelectGroupHandler(selectedGroupId, infoOpen, newGroupOpen, singlePaneDetailVisible) }
    // Keyed on the session; the states it closes over are remembered for the layout's lifetime, so
    // a new session is the only reason to rebuild it.
    val onCreateGroup = remember(session) {
        groupsHomeCreateGroup(session, mutableContacts, groupsState, selectedGroupId, newGroupOpen, infoOpen, snackbarHostState)
    }
    val onContactsResolved = remember(session) { groupsHomePersistContacts(mutableContacts, session, snackbarHostState) }
    // The action receives every piece of selection, pane, search and menu state, the refresh token
    // and the snackbar host, so that it can reset the screen and reload the groups around the
    // deletion.
    val deleteAllChats = remember(session) {
        groupsHomeDeleteAllChatsAction(
            // The local copies of the deleted groups are hidden too, so a later reconcile does not
            // bring them back from the local store.
            onClearSelfStore = {
                session.localDataStore?.let { local ->
                    local.loadGroups().forEach { group -> local.upsertGroupFromServer(group.copy(hide = true)) }
                }
            },
            menuExpanded = menuExpanded,
            session = session,
            groups = groupsState,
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
    }
    // Looked up in the current list, so when a reload no longer contains the selected group the
    // lookup yields null and no room is shown, while selectedGroupId keeps its value.
    val selectedSummary = groupsState.firstOrNull { it.id == selectedGroupId.value }
    // The order sets priority: with the new-group pane open and a group selected, the new-group
    // pane is shown; info wins over a selected group.
    val detail: DetailDestination? = when {
        newGroupOpen.value -> DetailDestination.NewGroup
        infoOpen.value -> DetailDestination.Info
        selectedSummary != null -> DetailDestination.Group(selectedSummary)
        else -> null
    }

    // Shown on every composition of the home, before the dialogs and the scaffold.
    CrashDetectedPrompt(session)
    // The info panel is a dialog over either pane.
    if (detail == DetailDestination.Info) {
        InfoPanelDialog(session = session, onDismiss = { infoOpen.value = false })
    }
    if (createInviteOpen) {
        // The invite nick starts from the shown login name.
        CreateInviteDialog(
            session = session,
            defaultNick = loginName,
            onCopied = { coroutineScope.launch { CopyInviteUrlAction(snackbarHostState).run() } },
            onDismiss = { createInviteOpen = false },
        )
    }
    if (redeemInviteOpen) {
        RedeemInviteDialog(
            session = session,
            onRedeemed = {
                redeemInviteOpen = false
                coroutineScope.launch { showHomeSnackbar(snackbarHostState, "Invite code redeemed") }
            },
            onDismiss = { redeemInviteOpen = false },
        )
    }
    if (updateCheckOpen) {
        UpdateCheckDialog(updateChecker = updateChecker, onDismiss = { updateCheckOpen = false })
    }
    if (incidentReportOpen) {
        IncidentReportDialog(session = session, onDismiss = { incidentReportOpen = false })
    }
    // The confirmation closes itself before the delete starts, and a failure only shows a snackbar
    // with the exception message or "unknown error".
    groupPendingDelete?.let { summary ->
        AlertDialog(
            onDismissRequest = { groupPendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        groupPendingDelete = null
                        coroutineScope.launch {
                            runCatching {
                                // The action receives the shared list, the selection and the
                                // single-pane flag, so it can update the screen for the removed
                                // group.
                                DeleteGroupAction(summary, session, groupsState, selectedGroupId, singlePaneDetailVisible).run()
                            }.onFailure { failure ->
                                showHomeSnackbar(snackbarHostState, "Group could not be deleted: ${failure.message ?: "unknown error"}")
                            }
                        }
                    },
                    modifier = Modifier.testTag("delete_group_confirm"),
                    content = ComposableSingletonsGroupsHomeScreen.deleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { groupPendingDelete = null }, content = ComposableSingletonsGroupsHomeScreen.deleteGroupCancelLabel)
            },
            title = ComposableSingletonsGroupsHomeScreen.deleteGroupTitle,
            text = ComposableSingletonsGroupsHomeScreen.deleteGroupText,
        )
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsGroupsHomeScreen.homeSnackbar) },
    ) { innerPadding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The list and detail sit side by side from 840dp up; at 900dp the list takes 360dp
            // and the detail the remaining 540dp, while at 600dp only one of them is shown.
            val twoPane = maxWidth >= 840.dp
            // The info destination never takes the detail pane because it is drawn as a dialog; on
            // a narrow window a detail shows only after singlePaneDetailVisible was set.
            val showDetail = detail != null && detail != DetailDestination.Info &&
                (twoPane || singlePaneDetailVisible.value)
            // Leaves infoOpen as it is; an open info dialog is closed only by its own dismiss.
            val closeDetail = {
                selectedGroupId.value = null
                newGroupOpen.value = false
                singlePaneDetailVisible.value = false
            }
            Row(modifier = Modifier.fillMaxSize()) {
                // On a narrow window the list is hidden exactly while a detail is shown, so the
                // back action of the detail brings it back.
                if (twoPane || !showDetail) {
                    GroupsListPane(
                        groups = groupsState,
                        selectedGroupId = selectedGroupId.value,
                        loginName = loginName,
                        connected = rpcState == ConnectionState.CONNECTED && messengerState == ConnectionState.CONNECTED,
                        endpointLabel = endpointLabel,
                        searchExpanded = searchExpanded,
                        searchQuery = searchQuery,
                        menuExpanded = menuExpanded,
                        deleteAllChatsInFlight = deleteAllChatsInFlight.value,
                        onSelectGroup = onSelectGroup,
                        onNewGroup = {
                            newGroupOpen.value = true
                            infoOpen.value = false
                            singlePaneDetailVisible.value = true
                        },
                        onDeleteGroup = { groupPendingDelete = it },
                        onInfo = {
                            infoOpen.value = true
                            newGroupOpen.value = false
                        },
                        onCreateInvite = { createInviteOpen = true },
                        onRedeemInvite = { redeemInviteOpen = true },
                        onCheckForUpdates = { updateCheckOpen = true },
                        onLogout = onLogout,
                        onReportIncident = { incidentReportOpen = true },
                        onDeleteAllChats = {
                            coroutineScope.launch {
                                // A failure of the delete-all action is shown as a snackbar rather
                                // than thrown out of the launched coroutine.
                                runCatching { deleteAllChats() }.onFailure { failure ->
                                    showHomeSnackbar(snackbarHostState, "Chats could not be deleted: ${failure.message ?: "unknown error"}")
                                }
                            }
                        },
                        modifier = if (twoPane) Modifier.width(360.dp).fillMaxHeight() else Modifier.fillMaxSize(),
                    )
                    if (twoPane) VerticalDivider()
                }
                // In two-pane mode the weighted detail box is always laid out, even when empty, so
                // the list keeps its fixed width.
                if (showDetail || twoPane) {
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        when (detail) {
                            // Unreachable in practice, because showDetail excludes Info, but the
                            // when must cover every case.
                            DetailDestination.Info -> Unit
                            DetailDestination.NewGroup -> NewGroupPane(
                                session = session,
                                homeScope = coroutineScope,
                                contacts = mutableContacts,
                                onCreateGroup = onCreateGroup,
                                onContactsResolved = onContactsResolved,
                                onClose = closeDetail,
                            )
                            is DetailDestination.Group -> GroupRoomScreen(
                                session = session,
                                group = detail.summary,
                                onBack = closeDetail,
                            )
                            null -> Unit
                        }
                    }
                }
            }
        }
    }
}

/**
 * The list pane: a top bar with the menu, the login name and the connection label, a search field,
 * and the filtered group rows; it changes only the search and menu states it is given and reports
 * every other action through its callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupsListPane(
    groups: List<GroupSummary>,
    selectedGroupId: GroupId?,
    loginName: String,
    connected: Boolean,
    endpointLabel: String,
    searchExpanded: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    deleteAllChatsInFlight: Boolean,
    onSelectGroup: (GroupId) -> Unit,
    onNewGroup: () -> Unit,
    onDeleteGroup: (GroupSummary) -> Unit,
    onInfo: () -> Unit,
    onCreateInvite: () -> Unit,
    onRedeemInvite: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onLogout: () -> Unit,
    onReportIncident: () -> Unit,
    onDeleteAllChats: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A local filter over the loaded groups, on the title and the last message.
    val query = searchQuery.value.trim()
    // A query of only spaces trims to empty and shows all groups; " Lab " matches a title "lab
    // notes" or a last message containing "LAB".
    val shown = if (query.isEmpty()) {
        groups
    } else {
        groups.filter { it.title.contains(query, ignoreCase = true) || it.lastMessage.contains(query, ignoreCase = true) }
    }
    Column(modifier = modifier) {
        TopAppBar(
            navigationIcon = {
                Box {
                    // Opens the menu; every entry built by the helper below closes it again before
                    // running its action.
                    IconButton(
                        onClick = { groupsHomeSetMenuExpanded(menuExpanded, true) },
                        modifier = Modifier.testTag("home_menu"),
                        content = ComposableSingletonsGroupsHomeScreen.menuIcon,
                    )
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { groupsHomeSetMenuExpanded(menuExpanded, false) },
                    ) {
                        // Each item closes the menu first and then calls its action, so a dialog
                        // opened by the action does not appear under an open menu.
                        val item = @Composable { text: @Composable () -> Unit, tag: String, onClick: () -> Unit ->
                            DropdownMenuItem(
                                text = text,
                                onClick = {
                                    groupsHomeSetMenuExpanded(menuExpanded, false)
                                    onClick()
                                },
                                modifier = Modifier.testTag(tag),
                            )
                        }
                        item(ComposableSingletonsGroupsHomeScreen.infoMenuLabel, "menu_info", onInfo)
                        item(ComposableSingletonsGroupsHomeScreen.createInviteMenuLabel, "menu_create_invite", onCreateInvite)
                        item(ComposableSingletonsGroupsHomeScreen.redeemInviteMenuLabel, "menu_redeem_invite", onRedeemInvite)
                        item(ComposableSingletonsGroupsHomeScreen.checkForUpdatesMenuLabel, "menu_check_updates", onCheckForUpdates)
                        item(ComposableSingletonsGroupsHomeScreen.logoutMenuLabel, "menu_logout", onLogout)
                        item(ComposableSingletonsGroupsHomeScreen.reportIncidentMenuLabel, "menu_report_incident", onReportIncident)
                        HorizontalDivider()
                        // The action closes the menu itself before it deletes.
                        DropdownMenuItem(
                            text = { Text("Delete all chats") },
                            onClick = onDeleteAllChats,
                            enabled = !deleteAllChatsInFlight,
                            modifier = Modifier.testTag("menu_delete_all_chats"),
                        )
                    }
                }
            },
            title = {
                Column {
                    Text(loginName, modifier = Modifier.testTag("home_login"))
                    // Shows the endpoint only when both states passed in are CONNECTED.
                    Text(
                        text = if (connected) "Connected to $endpointLabel" else "Not connected",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            actions = {
                IconButton(
                    onClick = onNewGroup,
                    modifier = Modifier.testTag("home_new_group"),
                    content = ComposableSingletonsGroupsHomeScreen.createGroupIcon,
                )
            },
        )
        // searchExpanded stays true after focus leaves as long as the query is not empty; it is
        // only recalculated on a focus change, not on typing.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = ComposableSingletonsGroupsHomeScreen.searchGroupsPlaceholder,
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .onFocusChanged { searchExpanded.value = it.isFocused || searchQuery.value.isNotEmpty() }
                .testTag("home_search"),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp).testTag("home_groups"),
        ) {
            // A fixed leading item before the rows; it takes no key.
            item(content = ComposableSingletonsGroupsHomeScreen.listTopGap)
            // Rows are keyed by the hex of the group id, so per-row state such as an open row menu
            // follows its group when the filter or the order changes; the ids in the shown list
            // must be unique, since LazyColumn rejects duplicate keys.
            items(
                count = shown.size,
                key = ItemsIndexedKey({ _, group -> (group as GroupSummary).id.toHex() }, shown),
                contentType = ItemsIndexedContentType(shown),
            ) { index ->
                GroupRow(
                    group = shown[index],
                    selected = shown[index].id == selectedGroupId,
                    onClick = { onSelectGroup(shown[index].id) },
                    onDelete = { onDeleteGroup(shown[index]) },
                )
                // A gap after every row, including the last.
                ComposableSingletonsGroupsHomeScreen.listItemGap(this)
            }
        }
    }
}

/**
 * One group in the list: avatar label, title, last message, unread badge and a row menu with a
 * delete entry; a tap on the row selects the group.
 */
@Composable
private fun GroupRow(
    group: GroupSummary,
    selected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu state of this row only; it lives inside the keyed list item, so it stays with the same
    // group.
    var groupMenuExpanded by remember { mutableStateOf(false) }
    // The test tag is built from the title, so two groups with the same title share a tag.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .testTag("group_row_${group.title}"),
        color = if (selected) {
            // The selected row uses the primary container colour at 0.88 alpha, the others the
            // surface variant at 0.38.
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.88f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f)
        },
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar shows whatever label the summary carries, centred in a 40dp circle.
                Text(group.avatarLabel, color = MaterialTheme.colorScheme.onSecondaryContainer)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = group.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = group.lastMessage,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // No badge at zero unread messages; any positive count is shown as its full number.
            if (group.unreadCount > 0) {
                Badge { Text(group.unreadCount.toString()) }
            }
            Box {
                IconButton(
                    onClick = { groupMenuExpanded = true },
                    modifier = Modifier.testTag("group_menu_${group.title}"),
                    content = ComposableSingletonsGroupsHomeScreen.groupMenuIcon,
                )
                // Delete only asks the caller; the confirmation and the actual deletion happen in
                // the layout.
                DropdownMenu(expanded = groupMenuExpanded, onDismissRequest = { groupMenuExpanded = false }) {
                    DropdownMenuItem(
                        text = ComposableSingletonsGroupsHomeScreen.deleteGroupMenuLabel,
                        onClick = {
                            groupMenuExpanded = false
                            onDelete()
                        },
                        modifier = Modifier.testTag("group_delete"),
                    )
                }
            }
        }
    }
}

/**
 * The new-group pane: an optional name, the contacts picked from the user's contacts or added from
 * an invite code, and the create button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewGroupPane(
    session: AuthenticatedSession,
    homeScope: CoroutineScope,
    contacts: List<Contact>,
    onCreateGroup: suspend (NewGroupDraft) -> Unit,
    onContactsResolved: suspend (List<Contact>) -> Unit,
    onClose: () -> Unit,
) {
    // Lives only as long as this pane; invite resolution runs here and stops when the pane closes,
    // while group creation uses the home's scope.
    val coroutineScope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Holds contact keys rather than contacts, so a contact stays selected when its list entry is
    // rebuilt.
    val selectedContactIds = remember { mutableStateListOf<String>() }
    // A working copy of the selection while the picker is open; it only reaches selectedContactIds
    // when the apply arrow is tapped.
    val pendingSelection = remember { mutableStateListOf<String>() }
    // Contacts found through invite codes in this pane, kept apart from the home list and merged
    // with it below.
    val resolvedInviteContacts = remember { mutableStateListOf<Contact>() }
    val highlightedContactId = remember { mutableStateOf<String?>(null) }
    val inviteDraft = remember { mutableStateOf("") }
    val inviteExpanded = remember { mutableStateOf(false) }
    val inviteError = remember { mutableStateOf<String?>(null) }
    val inviteResolutionInFlight = remember { mutableStateOf(false) }
    val invitePersistInFlight = remember { mutableStateOf(false) }
    val createInFlight = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    var contactQuery by remember { mutableStateOf("") }
    // Deduplicated by contactKey with the home contacts first, so a contact resolved from an
    // invite that is already known appears once, as the home entry.
    val allContacts = (contacts + resolvedInviteContacts).distinctBy(::contactKey)
    // Follows the order of allContacts; a key in the selection with no matching contact simply
    // yields no entry.
    val selectedContacts = allContacts.filter { contactKey(it) in selectedContactIds }
    // A blank query shows every contact; otherwise the trimmed query must occur in the display
    // name or the nick, ignoring case.
    val pickerItems = allContacts.filter {
        contactQuery.isBlank() ||
            it.displayName.contains(contactQuery.trim(), ignoreCase = true) ||
            it.nick.contains(contactQuery.trim(), ignoreCase = true)
    }
    // The code is read before launching, so edits to the field while the job runs do not change
    // what is resolved.
    val resolveInvite = {
        val code = inviteDraft.value
        coroutineScope.launch {
            // The job receives the selection, the error, the draft, the flags and the callback, so
            // it can add and select the resolved contacts and report failures inside this pane.
            InviteResolveJob(
                selectedContactIds = selectedContactIds,
                inviteResolutionInFlight = inviteResolutionInFlight,
                code = code,
                session = session,
                inviteError = inviteError,
                resolvedInviteContacts = resolvedInviteContacts,
                highlightedContactId = highlightedContactId,
                inviteDraft = inviteDraft,
                inviteExpanded = inviteExpanded,
                invitePersistInFlight = invitePersistInFlight,
                onContactsResolved = onContactsResolved,
            ).run()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            navigationIcon = {
                IconButton(onClick = onClose, content = ComposableSingletonsGroupsHomeScreen.backToGroupsIcon)
            },
            title = { Text("New group") },
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // The name may be left empty; only the contacts decide whether the create button
                // is enabled.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = ComposableSingletonsGroupsHomeScreen.groupNameLabel,
                    placeholder = ComposableSingletonsGroupsHomeScreen.groupNamePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("new_group_name"),
                )
            }
            item {
                // Starts collapsed; the text button below opens the code field.
                if (inviteExpanded.value) {
                    OutlinedTextField(
                        value = inviteDraft.value,
                        onValueChange = { inviteDraft.value = it },
                        label = ComposableSingletonsGroupsHomeScreen.inviteCodeLabel,
                        placeholder = ComposableSingletonsGroupsHomeScreen.inviteCodePlaceholder,
                        singleLine = true,
                        enabled = !inviteResolutionInFlight.value,
                        trailingIcon = {
                            Row {
                                IconButton(
                                    onClick = { resolveInvite() },
                                    enabled = inviteDraft.value.isNotBlank() && !inviteResolutionInFlight.value,
                                    modifier = Modifier.testTag("new_group_invite_add"),
                                    content = ComposableSingletonsGroupsHomeScreen.addInviteCodeIcon,
                                )
                                // Hiding the field clears the error but keeps the typed code for
                                // the next time it is opened.
                                IconButton(
                                    onClick = {
                                        inviteExpanded.value = false
                                        inviteError.value = null
                                    },
                                    content = ComposableSingletonsGroupsHomeScreen.closeInviteInputIcon,
                                )
                            }
                        },
                        isError = inviteError.value != null,
                        modifier = Modifier.fillMaxWidth().testTag("new_group_invite"),
                    )
                } else {
                    TextButton(
                        onClick = { inviteExpanded.value = true },
                        modifier = Modifier.testTag("new_group_invite_open"),
                    ) {
                        ComposableSingletonsGroupsHomeScreen.addInviteCodeIcon()
                        ComposableSingletonsGroupsHomeScreen.inviteCodeLabel()
                    }
                }
            }
            // The error gets its own list item and only exists while there is an error.
            inviteError.value?.let { error ->
                item {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.testTag("new_group_invite_error"),
                    )
                }
            }
            item {
                // The contact picker: while open, taps change a pending selection that the back
                // arrow applies and the close icon drops.
                OutlinedTextField(
                    value = contactQuery,
                    onValueChange = { contactQuery = it },
                    label = ComposableSingletonsGroupsHomeScreen.searchContactsLabel,
                    placeholder = ComposableSingletonsGroupsHomeScreen.searchContactsPlaceholder,
                    singleLine = true,
                    leadingIcon = if (pickerOpen) {
                        {
                            // Apply replaces the selection with the pending copy and clears the
                            // search, so the chosen list is shown again in full.
                            IconButton(
                                onClick = {
                                    selectedContactIds.clear()
                                    selectedContactIds.addAll(pendingSelection)
                                    pickerOpen = false
                                    contactQuery = ""
                                },
                                modifier = Modifier.testTag("contact_picker_apply"),
                                content = ComposableSingletonsGroupsHomeScreen.applyContactsIcon,
                            )
                        }
                    } else {
                        null
                    },
                    trailingIcon = if (pickerOpen) {
                        {
                            // Closing drops the pending copy: the next open seeds it again from
                            // the applied selection.
                            IconButton(
                                onClick = {
                                    pickerOpen = false
                                    contactQuery = ""
                                },
                                content = ComposableSingletonsGroupsHomeScreen.closeContactPickerIcon,
                            )
                        }
                    } else {
                        null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focus ->
                            if (focus.isFocused && !pickerOpen) {
                                // Seeded only when the picker is not already open; with {a, b}
                                // applied, opening gives pending {a, b}, tapping c gives {a, b,
                                // c}, and closing leaves the selection at {a, b}.
                                pendingSelection.clear()
                                pendingSelection.addAll(selectedContactIds)
                                pickerOpen = true
                            }
                        }
                        .testTag("contact_picker_search"),
                )
            }
            // While the picker is open, taps toggle the pending copy; otherwise the list shows
            // only the chosen contacts and taps change the applied selection.
            if (pickerOpen) {
                if (pickerItems.isEmpty()) {
                    item(content = ComposableSingletonsGroupsHomeScreen.noMatchingContactsItem)
                } else {
                    // Keys come from contactKey and are unique because allContacts was
                    // deduplicated by the same key.
                    items(
                        count = pickerItems.size,
                        key = ContactPickerKeyAt(::contactKey, pickerItems),
                        contentType = ContactPickerContentTypeAt(ContactPickerNoContentType, pickerItems),
                    ) { index -> ContactPickerItem(pickerItems, pendingSelection).invoke(this, index) }
                }
            } else {
                // The chosen contacts; a tap takes one out again.
                items(
                    count = selectedContacts.size,
                    key = ContactPickerKeyAt(::contactKey, selectedContacts),
                    contentType = ContactPickerContentTypeAt(ContactPickerNoContentType, selectedContacts),
                ) { index -> ContactPickerItem(selectedContacts, selectedContactIds).invoke(this, index) }
            }
            item {
                // The progress row shows only while a create is running.
                AnimatedVisibility(visible = createInFlight.value, content = ComposableSingletonsGroupsHomeScreen.creatingGroupRow)
                createError.value?.let { error ->
                    Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                // Enabled only with at least one chosen contact and while no create, invite
                // resolution or invite persist is running, so a group is never created with
                // contacts still being resolved.
                Button(
                    onClick = {
                        // The home's scope: creating closes this pane, which must not cancel the job.
                        homeScope.launch {
                            // The draft is built from the name and the chosen contacts at the
                            // moment of the click.
                            createGroup(
                                createInFlight = createInFlight,
                                createError = createError,
                                draft = NewGroupDraft(name = name, contacts = selectedContacts),
                                onCreateGroup = onCreateGroup,
                            )
                        }
                    },
                    enabled = selectedContacts.isNotEmpty() && !createInFlight.value &&
                        !inviteResolutionInFlight.value && !invitePersistInFlight.value,
                    modifier = Modifier.testTag("new_group_create"),
                ) {
                    Text("Create group")
                }
            }
        }
    }
}

/**
 * Creates an invite code that carries the user's own contact, and shows the invite URL (which
 * is also copied to the clipboard).
 */
@Composable
private fun CreateInviteDialog(
    session: AuthenticatedSession,
    defaultNick: String,
    onCopied: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog's own scope; createInvite runs here and is cancelled if the dialog leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val errorState = remember { mutableStateOf<String?>(null) }
    val isCreatingState = remember { mutableStateOf(false) }
    val nickState = remember { mutableStateOf(defaultNick) }
    // Starts at one day, the user tier and single use; these choices survive a reset within the
    // same dialog.
    val ttlState = remember { mutableStateOf(InviteTtl.ONE_DAY) }
    val tierState = remember { mutableStateOf(RightsTier.USER) }
    val singleUseState = remember { mutableStateOf(true) }
    // A non-null URL switches the dialog into result mode: every input is disabled and the confirm
    // button becomes a reset.
    val generatedUrlState = remember { mutableStateOf<String?>(null) }
    // Outside taps and back are ignored while an invite is being created.
    AlertDialog(
        onDismissRequest = { if (!isCreatingState.value) onDismiss() },
        confirmButton = {
            if (generatedUrlState.value != null) {
                // Reset clears the URL and the error and enables the inputs again, keeping the
                // nick and options chosen before.
                TextButton(
                    onClick = {
                        generatedUrlState.value = null
                        errorState.value = null
                    },
                    content = ComposableSingletonsGroupsHomeScreen.resetLabel,
                )
            } else {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // The onDismiss given here only hides the keyboard; the dialog stays
                            // open to show the generated URL.
                            createInvite(
                                session = session,
                                clipboardManager = clipboardManager,
                                onCopied = onCopied,
                                onDismiss = { keyboardController?.hide() },
                                errorState = errorState,
                                isCreatingState = isCreatingState,
                                nickState = nickState,
                                defaultNick = defaultNick,
                                ttlState = ttlState,
                                tierState = tierState,
                                singleUseState = singleUseState,
                                generatedUrlState = generatedUrlState,
                            )
                        }
                    },
                    enabled = !isCreatingState.value,
                    modifier = Modifier.testTag("create_invite_confirm"),
                ) {
                    // The button text follows the creating flag that createInvite receives.
                    Text(if (isCreatingState.value) "Creating…" else "Create")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isCreatingState.value,
                content = ComposableSingletonsGroupsHomeScreen.createInviteCloseLabel,
            )
        },
        title = ComposableSingletonsGroupsHomeScreen.createInviteTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The nick is locked once a URL exists, so the shown URL always matches the
                // inputs.
                OutlinedTextField(
                    value = nickState.value,
                    onValueChange = { nickState.value = it },
                    label = ComposableSingletonsGroupsHomeScreen.inviteNickLabel,
                    singleLine = true,
                    enabled = generatedUrlState.value == null,
                    modifier = Modifier.fillMaxWidth().testTag("create_invite_nick"),
                )
                ProvideTextStyle(MaterialTheme.typography.labelLarge, ComposableSingletonsGroupsHomeScreen.expiresInLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per InviteTtl entry, in declaration order, labelled by its label
                    // field.
                    InviteTtl.entries.forEach { ttl ->
                        FilterChip(
                            selected = ttlState.value == ttl,
                            onClick = { ttlState.value = ttl },
                            label = { Text(ttl.label) },
                            enabled = generatedUrlState.value == null,
                        )
                    }
                }
                ProvideTextStyle(MaterialTheme.typography.labelLarge, ComposableSingletonsGroupsHomeScreen.accessTierLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per tier, labelled from its enum name, e.g. USER becomes "User".
                    RightsTier.entries.forEach { tier ->
                        FilterChip(
                            selected = tierState.value == tier,
                            onClick = { tierState.value = tier },
                            label = { Text(tier.name.lowercase().replaceFirstChar { it.uppercase() }) },
                            enabled = generatedUrlState.value == null,
                        )
                    }
                }
                // The two segments share one flag: single use when true, multi use when false.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                        onClick = { singleUseState.value = true },
                        selected = singleUseState.value,
                        enabled = generatedUrlState.value == null,
                        label = ComposableSingletonsGroupsHomeScreen.singleUseLabel,
                    )
                    SegmentedButton(
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                        onClick = { singleUseState.value = false },
                        selected = !singleUseState.value,
                        enabled = generatedUrlState.value == null,
                        label = ComposableSingletonsGroupsHomeScreen.multiUseLabel,
                    )
                }
                // Read-only: ignoring edits keeps the shown URL exactly as created.
                generatedUrlState.value?.let { url ->
                    OutlinedTextField(
                        value = url,
                        onValueChange = {},
                        readOnly = true,
                        label = ComposableSingletonsGroupsHomeScreen.inviteUrlLabel,
                        modifier = Modifier.fillMaxWidth().testTag("create_invite_url"),
                    )
                }
                // Any error from createInvite is shown under the inputs and cleared by reset.
                errorState.value?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}

/** Redeems an invite code or URL on the node for the signed-in account. */
@Composable
private fun RedeemInviteDialog(
    session: AuthenticatedSession,
    onRedeemed: () -> Unit,
    onDismiss: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // The raw text as typed; trimming and URL parsing happen only on confirm.
    var input by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val isRedeeming = remember { mutableStateOf(false) }
    // Set by redeemInvite when the code was accepted.
    val success = remember { mutableStateOf(false) }
    // The success callback runs from this effect when the flag becomes true, not from inside the
    // redeem coroutine; the home then closes the dialog and shows a snackbar.
    LaunchedEffect(success.value) {
        if (success.value) onRedeemed()
    }
    // On confirm, "  abc  " becomes "abc"; when parseInviteUrl finds an invite URL its server code
    // is used, otherwise "abc" is sent as the code, and the redeeming flag is set before launching
    // so the button disables at once.
    AlertDialog(
        onDismissRequest = { if (!isRedeeming.value) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    // An invite URL carries the node's code; anything else is taken as the code.
                    val trimmed = input.trim()
                    val resolvedCode = parseInviteUrl(trimmed)?.serverCode ?: trimmed
                    isRedeeming.value = true
                    error.value = null
                    coroutineScope.launch { redeemInvite(session, error, isRedeeming, resolvedCode, success) }
                },
                enabled = input.isNotBlank() && !isRedeeming.value,
                modifier = Modifier.testTag("redeem_invite_confirm"),
            ) {
                // The label follows the redeeming flag that redeemInvite receives.
                Text(if (isRedeeming.value) "Redeeming…" else "Redeem")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isRedeeming.value, content = ComposableSingletonsGroupsHomeScreen.cancelLabel)
        },
        title = ComposableSingletonsGroupsHomeScreen.redeemInviteTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Marked as an error while redeemInvite has left a message in the error state;
                // typing does not clear it.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = ComposableSingletonsGroupsHomeScreen.inviteUrlOrCodeLabel,
                    singleLine = true,
                    isError = error.value != null,
                    modifier = Modifier.fillMaxWidth().testTag("redeem_invite_input"),
                )
                // The message comes from redeemInvite and is cleared on the next confirm.
                error.value?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}
