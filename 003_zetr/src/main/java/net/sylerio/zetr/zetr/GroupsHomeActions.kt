/*
 * Backs the groups home screen in three ways. Thin wrappers hand message appends, retries, edits
 * and read marks to the session's messenger app session. A scoped helper opens the personal
 * self-store on the IO dispatcher and always closes it. Mappers turn stored group messages into
 * room and list summaries. The UI actions change Compose snapshot state first, then write to the
 * stores, and undo their own changes when the write fails.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.GroupsRepository
import net.sylerio.zetr.rpc.PersonalSelfStore

import selnero.Attachment
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupParticipant
import selnero.MessageBody
import selnero.MessageId
import selnero.PullBlockMeta
import selnero.groupCreatorRoles
import selnero.parseInviteCode
import selnero.parseInviteUrl

/**
 * A session whose appSession is absent or of another type gives null here, which the wrappers
 * below turn into null or false without calling anything.
 */
private fun messengerOf(session: AuthenticatedSession): MessengerClientAppSession? =
    session.appSession as? MessengerClientAppSession

/**
 * Null means either no messenger session or whatever null appendGroupMessage itself returns; the
 * caller cannot tell these apart.
 */
internal suspend fun appendLocalMessage(
    session: AuthenticatedSession,
    groupId: GroupId,
    text: String,
    attachment: Attachment?,
    pullBlockMeta: PullBlockMeta?,
): GroupMessage? = messengerOf(session)?.appendGroupMessage(groupId, text, attachment, pullBlockMeta)

internal suspend fun retryLocalMessage(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
): GroupMessage? = messengerOf(session)?.retryGroupMessage(groupId, messageId)

/**
 * False covers both a session without a messenger and an update the messenger reports as not done.
 */
internal suspend fun updateLocalMessage(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    bodyText: String,
): Boolean = messengerOf(session)?.updateGroupMessage(groupId, messageId, bodyText) ?: false

internal suspend fun markGroupMessagesRead(session: AuthenticatedSession, groupId: GroupId): Boolean =
    messengerOf(session)?.markGroupMessagesRead(groupId) ?: false

/** Saves a group's draft in the personal self-store; without a session or vault there is none. */
internal suspend fun saveGroupDraft(session: AuthenticatedSession, groupId: GroupId, draft: String) {
    // The saveDraft result is dropped; with no appSession or vaultId nothing is saved and no error
    // reaches the caller.
    withPersonalStore(session) { store -> GroupDraftsRepository(store).saveDraft(groupId.value, draft) }
}

/**
 * Gives null without running block when the session lacks an appSession or a vaultId, otherwise
 * block's result. A new store is built for each call, and the work runs on Dispatchers.IO so
 * callers on the main thread are not blocked.
 */
internal suspend fun <T> withPersonalStore(session: AuthenticatedSession, block: suspend (PersonalSelfStore) -> T): T? =
    withContext(Dispatchers.IO) {
        val appSession = session.appSession ?: return@withContext null
        val vaultId = session.vaultId ?: return@withContext null
        val store = PersonalSelfStore(
            session = appSession.rpcSession,
            ownerPrincipalId = session.principalId,
            ownerSigningKey = session.signingKey,
            vaultId = vaultId,
        )
        // The finally closes the store even when block throws; the exception still reaches the
        // caller after the close.
        try {
            block(store)
        } finally {
            store.close()
        }
    }

/** The time a message stands at in its room: when it was written. */
internal fun GroupMessage.timelineAt(): Instant = body.createdAt

/** The pull-block layout of an attachment sent as pull blocks, kept in the body's "pull" entry. */
internal fun MessageBody.pullBlockMeta(): PullBlockMeta? =
    metadata["pull"]?.let { packed -> runCatching { WireCodec.unpack(PullBlockMeta.serializer(), packed) }.getOrNull() }

/**
 * Only the user's own messages get a delivery status; others get null. timelineAt and sentAt are
 * the same createdAt value.
 */
internal fun GroupMessage.toRoomMessageSummary(selfId: PrincipalId): RoomMessageSummary {
    val isMine = senderPrincipalId == selfId
    return RoomMessageSummary(
        id = messageId,
        text = body.text,
        sentAt = body.createdAt,
        isMine = isMine,
        timelineAt = timelineAt(),
        deliveryStatus = if (isMine) status.toDeliveryStatus() else null,
        attachments = body.attachments,
        pullBlockMeta = body.pullBlockMeta(),
        editedAt = editedAt,
        isDeleted = isDeleted,
    )
}

/**
 * The copy keeps id, title and avatar and replaces only the last-message preview fields. Status is
 * set only when the user sent the message.
 */
internal fun GroupSummary.withLastMessage(message: GroupMessage, selfId: PrincipalId): GroupSummary {
    val isMine = message.senderPrincipalId == selfId
    return copy(
        lastMessage = message.body.text,
        lastActivityAt = message.body.createdAt,
        isLastMessageMine = isMine,
        deliveryStatus = if (isMine) message.status.toDeliveryStatus() else null,
    )
}

/** An empty page keeps what is shown, never lowering the total or forgetting older messages. */
internal fun mergeRoomMessagesPage(current: RoomMessagesPageState, incoming: RoomMessagesPageState): RoomMessagesPageState =
    current.copy(
        totalCount = maxOf(current.totalCount, incoming.totalCount),
        hasOlderMessages = current.hasOlderMessages || incoming.hasOlderMessages,
    )

/**
 * These plain accessors read or write the given state holders, so Compose recomposes readers of
 * them.
 */
internal fun groupsHomeSetMessageRefreshToken(messageRefreshToken: MutableState<Int>, nextToken: Int) {
    messageRefreshToken.value = nextToken
}

internal fun groupsHomeMessageRefreshToken(messageRefreshToken: MutableState<Int>): Int = messageRefreshToken.value

internal fun groupsHomeSetMenuExpanded(menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    menuExpanded.value = expanded
}

/** Reloads the shown groups from the store; a failed load keeps the list as it is. */
internal suspend fun refreshDisplayedGroups(
    session: AuthenticatedSession,
    contacts: List<Contact>,
    groups: SnapshotStateList<GroupSummary>,
) {
    // A thrown load is logged and the early return leaves the shown list as it was.
    val loaded = runCatching { loadPersistedGroups(session, contacts) }
        .onFailure { traceHomeUi("groups-refresh failed error=${it.message}") }
        .getOrNull() ?: return
    // The clear and addAll replace the list in one pass, so its order follows the loaded list.
    groups.clear()
    groups.addAll(loaded)
}

/** The contacts an invite code or URL carries, without the user's own entry. */
internal fun resolveInviteContacts(code: String, selfId: PrincipalId): InviteContactResolution {
    // The URL form is tried first, then the bare code, both on the trimmed input.
    val trimmed = code.trim()
    val invite = parseInviteUrl(trimmed) ?: parseInviteCode(trimmed)
        ?: return InviteContactResolution(emptyList(), "Not a valid invite code or URL.")
    // The user's own id is dropped, so an invite that lists only the user yields an empty list
    // with no error message.
    return InviteContactResolution(invite.payload.contacts.filter { it.principalId != selfId })
}

/**
 * Creates the group with the user and the drafted contacts, shows it first and selects it. On a
 * failure the list, selection and contacts go back to how they were and the snackbar says why.
 */
internal suspend fun groupsHomeCreateGroupOrRollback(
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    newGroupOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    draft: NewGroupDraft,
) {
    // The creator always comes first and any draft entry equal to the user is dropped. Example:
    // user A with draft contacts B, A, C gives members [A, B, C].
    val members = listOf(session.principalId) + draft.contacts.map { it.principalId }.filter { it != session.principalId }
    val group = Group(
        name = draft.name?.trim()?.takeIf { it.isNotEmpty() },
        participants = members.map { member ->
            if (member == session.principalId) GroupParticipant(member, roles = groupCreatorRoles()) else GroupParticipant(member)
        },
        memberPrincipalIds = members,
    )
    // A blank or missing name falls back to display names joined with ", ", then to "Group".
    // Example: name "  " with contacts Ann and Bo gives "Ann, Bo".
    val title = group.name ?: draft.contacts.joinToString { it.displayName }.ifBlank { "Group" }
    val summary = GroupSummary(
        id = group.groupId,
        title = title,
        avatarLabel = title.take(1).uppercase(),
        lastMessage = "",
        lastActivityAt = group.createdAt,
        isLastMessageMine = false,
    )
    // This is worked out before addAll, so a rollback removes only contacts this call added, not
    // ones already listed.
    val addedContacts = draft.contacts.filter { contact -> mutableContacts.none { it.principalId == contact.principalId } }
    // The earlier selection is kept so a failure can restore it.
    val previousSelection = selectedGroupId.value
    mutableContacts.addAll(addedContacts)
    // The group shows at the top and is selected before any store write; the runCatching below
    // undoes this.
    groups.add(0, summary)
    selectedGroupId.value = group.groupId
    newGroupOpen.value = false
    infoOpen.value = false
    // When withPersonalStore returns null, error() throws, so a missing session or vault also
    // triggers the rollback. A failing local-store upsert rolls back the UI too, though the
    // personal store already holds the group.
    runCatching {
        // The personal self-store is where messages are sent from, so the group is written there
        // first; the local store then keeps the same copy.
        withPersonalStore(session) { store -> GroupsRepository(store).upsertGroup(group) }
            ?: error("Not connected to server.")
        session.localDataStore?.upsertGroupFromServer(group)
    }.onFailure { failure ->
        traceHomeUi("create-group failed error=${failure.message}")
        // The new-group and info panes are not reopened; only the list, contacts and selection are
        // restored.
        groups.remove(summary)
        mutableContacts.removeAll(addedContacts)
        selectedGroupId.value = previousSelection
        showHomeSnackbar(snackbarHostState, "Group could not be created: ${failure.message ?: "unknown error"}")
    }
}

/** Adds the resolved contacts to the list and the store; a failed save takes them out again. */
internal suspend fun groupsHomePersistResolvedContactsOrRollback(
    mutableContacts: SnapshotStateList<Contact>,
    session: AuthenticatedSession,
    snackbarHostState: SnackbarHostState,
    resolved: List<Contact>,
) {
    // Contacts are matched by principalId against the current list only.
    val added = resolved.filter { contact -> mutableContacts.none { it.principalId == contact.principalId } }
    // With nothing new there is no store write and no snackbar.
    if (added.isEmpty()) return
    mutableContacts.addAll(added)
    // Only the newly added contacts are persisted.
    runCatching { persistContacts(added, session) }
        .onFailure { failure ->
            mutableContacts.removeAll(added)
            showHomeSnackbar(snackbarHostState, "Contacts could not be saved: ${failure.message ?: "unknown error"}")
        }
}

/**
 * Hides the group from the user's list (groups are kept, marked hidden) and leaves it in the UI.
 */
internal suspend fun deleteGroupAndUpdateUi(
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    singlePaneDetailVisible: MutableState<Boolean>,
    summary: GroupSummary,
) {
    // A group missing from the repository gets no write but still returns true, so it leaves the
    // UI anyway. When found, the hidden copy goes to both the personal and local stores.
    val hidden = withPersonalStore(session) { store ->
        val repository = GroupsRepository(store)
        repository.findGroup(summary.id)?.let { group ->
            repository.upsertGroup(group.copy(hide = true))
            session.localDataStore?.upsertGroupFromServer(group.copy(hide = true))
        }
        true
    }
    // Null means no session or vault: the UI stays unchanged and no message is shown.
    if (hidden == null) return
    groups.removeAll { it.id == summary.id }
    // Selection and the single-pane detail are cleared only if the removed group was the one
    // shown.
    if (selectedGroupId.value == summary.id) {
        selectedGroupId.value = null
        singlePaneDetailVisible.value = false
    }
}

/** Deletes every chat from the store, then clears the list and resets selection, panes and search. */
internal suspend fun groupsHomeDeleteAllChatsAndResetUi(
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
) {
    // The flag is set before the deletion and cleared in finally. An exception from the deletion
    // is not caught here, so the UI reset and snackbar are skipped.
    deleteAllChatsInFlight.value = true
    try {
        deleteAllMessengerChats(session)
        groups.clear()
        selectedGroupId.value = null
        infoOpen.value = false
        newGroupOpen.value = false
        singlePaneDetailVisible.value = false
        searchExpanded.value = false
        searchQuery.value = ""
        // Bumping the token marks messages for reloading; readers see a new value even though the
        // list is already empty.
        messageRefreshToken.value++
        showHomeSnackbar(snackbarHostState, "All chats deleted")
    } finally {
        deleteAllChatsInFlight.value = false
    }
}
