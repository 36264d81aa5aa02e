package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.ContactsRepository
import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.GroupMessageState
import net.sylerio.zetr.rpc.MessagesRepository
import net.sylerio.zetr.rpc.PersonalSelfStore
import selnero.Contact
import selnero.GroupId

private suspend fun loadGroupDraft(
    session: AuthenticatedSession,
    groupId: BinaryData,
): String = withContext(Dispatchers.IO) {
    val appSession = session.appSession ?: return@withContext ""
    val vaultId = session.vaultId ?: return@withContext ""
    // Any failure, including one from close, yields an empty draft instead of propagating.
    runCatching {
        val store = PersonalSelfStore(
            session = appSession.rpcSession,
            ownerPrincipalId = session.principalId,
            ownerSigningKey = session.signingKey,
            vaultId = vaultId,
        )
        try {
            GroupDraftsRepository(store).loadDraft(groupId)
        } finally {
            store.close()
        }
    }.getOrNull().orEmpty()
}

/**
 * Repository errors propagate here; only a missing app session or vault returns an empty list.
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
    // The store is closed even when loading throws.
    try {
        ContactsRepository(store).loadContacts().also { contacts ->
            traceHomeUi("contacts-load ok count=${contacts.size}")
            // An empty result leaves existing local contacts untouched rather than clearing them.
            if (contacts.isNotEmpty()) {
                session.localDataStore?.upsertContacts(contacts)
            }
        }
    } finally {
        store.close()
    }
}

internal suspend fun loadPersistedGroupStates(
    groupIds: Collection<GroupId>,
    session: AuthenticatedSession,
): Map<GroupId, GroupMessageState> = withContext(Dispatchers.IO) {
    // Duplicate ids are dropped, so each group is loaded and counted once.
    val uniqueGroupIds = groupIds.distinct()
    if (uniqueGroupIds.isEmpty()) return@withContext emptyMap()
    // Without an app session or vault id there is no store to open, so an empty map is returned
    // instead of failing.
    val appSession = session.appSession ?: return@withContext emptyMap()
    val userVaultId = session.vaultId ?: return@withContext emptyMap()

    traceHomeUi("groups-state-load start groups=${uniqueGroupIds.size}")

    val personalStore = PersonalSelfStore(
        session = appSession.rpcSession,
        ownerPrincipalId = session.principalId,
        ownerSigningKey = session.signingKey,
        vaultId = userVaultId,
    )

    // The store is closed in finally, so it is released even when loading the group states throws.
    try {
        // Locally stored read marks; a group whose mark can't be read counts as never read (0).
        val localReadMarks: Map<GroupId, Long> = session.localDataStore?.let { local ->
            uniqueGroupIds.associateWith { groupId ->
                runCatching { local.lastReadAtMs(groupId) }.getOrDefault(0L)
            }
        } ?: emptyMap()
        val states = MessagesRepository(personalStore).loadGroupStates(
            groupIds = uniqueGroupIds,
            ownerPrincipalId = session.principalId,
            localReadMarks = localReadMarks,
        )
        traceHomeUi("groups-state-load ok groups=${states.size}")
        states
    } finally {
        personalStore.close()
    }
}

/**
 * The signed-in home: who is signed in, the connection, and the user's groups. Logout is in the
 * top bar's menu.
 */
@Composable
internal fun GroupsHomeScreen(
    session: AuthenticatedSession,
    status: String,
    updateChecker: AppUpdateChecker?,
    onLogout: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    val appSession = session.appSession
    val coroutineScope = rememberCoroutineScope()
    val checkForUpdates = remember(updateChecker) { groupsHomeCheckForUpdates(updateChecker) }
    val connectionState by remember(appSession) {
        appSession?.connectionState ?: MutableStateFlow(ConnectionState.DISCONNECTED)
    }.collectAsState()
    val groups by produceState(emptyList<GroupSummary>(), connectionState, appSession) {
        loadAvailableGroups(
            rpcConnectionState = connectionState,
            appSession = appSession,
            vaultId = session.vaultId,
            contacts = emptyList(),
            refreshToken = 0,
            useDemoData = appSession == null,
            demoGroups = demoGroups(),
            session = session,
        )
    }
    GroupsHomeLayout(
        session = session,
        groups = groups,
        contacts = emptyList(),
        loginName = session.login ?: session.principalId.toHex().take(8),
        rpcState = connectionState,
        messengerState = connectionState,
        endpointLabel = session.connectionProfile?.endpointAddress ?: status,
        onLogout = { coroutineScope.launch { onLogout() } },
        onCheckForUpdates = { coroutineScope(checkForUpdates) },
        modifier = modifier,
    )
}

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
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    var menuExpanded by remember { mutableStateOf(false) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(loginName, modifier = Modifier.testTag("home_login"))
                        Text(
                            text = when {
                                rpcState == ConnectionState.CONNECTED && messengerState == ConnectionState.CONNECTED ->
                                    "Connected to $endpointLabel"
                                else -> "Not connected"
                            },
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                actions = {
                    Box {
                        IconButton(onClick = { menuExpanded = true }, modifier = Modifier.testTag("home_menu")) {
                            Text("⋮")
                        }
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            DropdownMenuItem(
                                text = ComposableSingletonsGroupsHomeScreen.`lambda-30`,
                                onClick = {
                                    menuExpanded = false
                                    coroutineScope.launch { onCheckForUpdates() }
                                },
                            )
                            DropdownMenuItem(
                                text = ComposableSingletonsGroupsHomeScreen.`lambda-31`,
                                onClick = {
                                    menuExpanded = false
                                    onLogout()
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        if (groups.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                Text("No groups yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                items(groups, key = { it.id.toHex() }) { group ->
                    ListItem(
                        headlineContent = { Text(group.title) },
                        supportingContent = { Text(group.lastMessage, maxLines = 1) },
                        trailingContent = if (group.unreadCount > 0) {
                            { Text(group.unreadCount.toString()) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}
