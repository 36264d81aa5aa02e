package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import net.sylerio.zetr.bus.core.RightsTier
import selnero.Contact
import selnero.GroupId
import selnero.parseInviteUrl

/** The home screen's jobs on one stand-in node, through the helpers the home screen joins. */
class HomeJobsTest {
    /** The clipboard the invite URL is copied to. */
    private class Clipboard : ClipboardManager {
        var copied: AnnotatedString? = null
        override fun getText(): AnnotatedString? = copied
        override fun setText(annotatedString: AnnotatedString) {
            copied = annotatedString
        }
    }

    /** The invite URL [session] creates from the Create invite code dialog, as copied. */
    private suspend fun createInviteUrl(session: AuthenticatedSession, singleUse: Boolean = true): String = coroutineScope {
        val clipboard = Clipboard()
        val error = mutableStateOf<String?>(null)
        val url = mutableStateOf<String?>(null)
        createInvite(
            session, clipboard, onCopied = {}, onDismiss = {}, error, mutableStateOf(false),
            mutableStateOf(""), session.login.orEmpty(), mutableStateOf(InviteTtl.ONE_DAY),
            mutableStateOf(RightsTier.USER), mutableStateOf(singleUse), url,
        )
        assertNull(error.value)
        assertEquals(url.value, clipboard.copied?.text)
        assertNotNull(url.value)
    }

    /** What the new-group pane's invite input does with [code]; gives back the selected contact keys. */
    private suspend fun resolveInvite(
        session: AuthenticatedSession,
        code: String,
        contacts: SnapshotStateList<Contact> = mutableStateListOf(),
        inviteError: MutableState<String?> = mutableStateOf(null),
    ): List<String> {
        val selected = mutableStateListOf<String>()
        val persisting = mutableStateOf(false)
        InviteResolveJob(
            selected, mutableStateOf(false), code, session, inviteError, mutableStateListOf(), mutableStateOf(null),
            mutableStateOf(code), mutableStateOf(true), persisting,
            groupsHomePersistContacts(contacts, session, SnackbarHostState()),
        ).run()
        withTimeout(30_000) { while (persisting.value) delay(50) }
        return selected
    }

    private suspend fun awaitGroups(session: AuthenticatedSession, done: (List<GroupSummary>) -> Boolean): List<GroupSummary> =
        withTimeout(30_000) {
            while (true) {
                val groups = loadPersistedGroups(session, emptyList())
                if (done(groups)) return@withTimeout groups
                delay(200)
            }
            @Suppress("UNREACHABLE_CODE")
            error("unreachable")
        }

    @Test
    fun anInvitePastedIntoANewGroupSavesTheInviterAndTheGroupReachesBothLists(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val alice = fixture.register("alice")
            val bob = fixture.newClient().register("bob")
            val url = createInviteUrl(alice)

            val bobContacts = mutableStateListOf<Contact>()
            val selected = resolveInvite(bob, url, bobContacts)
            assertEquals(listOf(alice.principalId.toHex()), selected)
            assertEquals(listOf("alice"), loadPersistedContacts(bob).map { it.nick })

            val groups = mutableStateListOf<GroupSummary>()
            val selectedGroupId = mutableStateOf<GroupId?>(null)
            val createError = mutableStateOf<String?>(null)
            createGroup(
                mutableStateOf(false), createError, NewGroupDraft("Tea club", bobContacts.toList()),
                groupsHomeCreateGroup(
                    bob, bobContacts, groups, selectedGroupId, mutableStateOf(true), mutableStateOf(false), SnackbarHostState(),
                ),
            )
            assertNull(createError.value)
            val created = groups.single()
            assertEquals(created.id, selectedGroupId.value)
            assertEquals(listOf("Tea club"), loadPersistedGroups(bob, bobContacts).map { it.title })

            // alice learns of the group with its first message (the group is stored just before the message)
            appendLocalMessage(bob, created.id, "hello alice", null, null)
            val atAlice = awaitGroups(alice) { it.any { group -> group.id == created.id && group.lastMessage.isNotEmpty() } }.single()
            assertEquals("Tea club", atAlice.title)
            assertEquals("hello alice", atAlice.lastMessage)
            assertEquals(1, atAlice.unreadCount)
        }
    }

    @Test
    fun aBadInviteCodeShowsItsErrorAndSelectsNobody(): Unit = runBlocking {
        val inviteError = mutableStateOf<String?>(null)
        val selected = resolveInvite(previewSession(), "not-an-invite", inviteError = inviteError)
        assertTrue(selected.isEmpty())
        assertEquals("Not a valid invite code or URL.", inviteError.value)
    }

    @Test
    fun aGroupThatCannotBeSavedIsRolledBack(): Unit = runBlocking {
        // a session without a node: the group cannot be stored
        val session = previewSession()
        val earlier = GroupId.random()
        val groups = mutableStateListOf<GroupSummary>()
        val selectedGroupId = mutableStateOf<GroupId?>(earlier)
        val snackbar = SnackbarHostState()
        // The job ends showing the snackbar, which waits for a host to dismiss it.
        val job = launch {
            createGroupAndRefresh(
                session, mutableStateListOf(), groups, selectedGroupId, mutableStateOf(true), mutableStateOf(false),
                snackbar, NewGroupDraft("Lost", listOf(demoContacts().first())),
            )
        }
        withTimeout(10_000) { while (snackbar.currentSnackbarData == null) delay(20) }
        job.cancel()
        assertTrue(groups.isEmpty())
        assertEquals(earlier, selectedGroupId.value)
        assertTrue(snackbar.currentSnackbarData!!.visuals.message.startsWith("Group could not be created"))
    }

    @Test
    fun aDeletedGroupLeavesTheListAndTheSelection(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val alice = fixture.register("alice")
            val groups = mutableStateListOf<GroupSummary>()
            val selectedGroupId = mutableStateOf<GroupId?>(null)
            groupsHomeCreateGroupOrRollback(
                alice, mutableStateListOf(), groups, selectedGroupId, mutableStateOf(true), mutableStateOf(false),
                SnackbarHostState(), NewGroupDraft("Solo", listOf(demoContacts().first())),
            )
            val group = groups.single()
            DeleteGroupAction(group, alice, groups, selectedGroupId, mutableStateOf(true)).run()
            assertTrue(groups.isEmpty())
            assertNull(selectedGroupId.value)
            assertTrue(loadPersistedGroups(alice, emptyList()).isEmpty())
        }
    }

    @Test
    fun deleteAllChatsEmptiesTheStoreAndResetsTheHome(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val alice = fixture.register("alice")
            val groups = mutableStateListOf<GroupSummary>()
            val selectedGroupId = mutableStateOf<GroupId?>(null)
            repeat(2) {
                groupsHomeCreateGroupOrRollback(
                    alice, mutableStateListOf(), groups, selectedGroupId, mutableStateOf(true), mutableStateOf(false),
                    SnackbarHostState(), NewGroupDraft("group $it", listOf(demoContacts().first())),
                )
            }
            val searchQuery = mutableStateOf("group")
            val snackbar = SnackbarHostState()
            val job = launch {
                groupsHomeDeleteAllChatsAction(
                    {}, mutableStateOf(true), alice, groups, mutableStateOf(false), selectedGroupId, mutableStateOf(false),
                    mutableStateOf(false), mutableStateOf(true), mutableStateOf(true), searchQuery, mutableStateOf(0),
                    snackbar,
                ).invoke(this)
            }
            // "All chats deleted" waits for a host to dismiss it.
            withTimeout(30_000) { while (snackbar.currentSnackbarData == null) delay(20) }
            job.cancel()
            assertTrue(groups.isEmpty())
            assertNull(selectedGroupId.value)
            assertEquals("", searchQuery.value)
            assertTrue(loadPersistedGroups(alice, emptyList()).isEmpty())
        }
    }

    @Test
    fun aRedeemedInviteCodeIsAccepted(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val alice = fixture.register("alice")
            val bob = fixture.newClient().register("bob")
            val code = assertNotNull(assertNotNull(parseInviteUrl(createInviteUrl(alice))).serverCode)
            val error = mutableStateOf<String?>(null)
            val success = mutableStateOf(false)
            redeemInvite(bob, error, mutableStateOf(true), code, success)
            assertNull(error.value)
            assertTrue(success.value)
        }
    }
}
