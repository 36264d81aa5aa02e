/*
 * Runs room jobs between alice and bob, each on a client of their own against the node of one
 * StandInNodeFixture, through the same helpers the room screen calls. room() registers both users
 * and has alice create a two-member group with bob. awaitPage rebuilds a user's room page from
 * stored and local messages every 200 ms until a condition holds, and the tests use it to wait for
 * sync instead of sleeping fixed times. The tests cover delivery and read receipts, edits and
 * deletes, drafts, reconnection, retries and attachments. CuttableLink can sit between alice's
 * client and the node's TCP port, so her connection can drop while the node keeps running.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.time.Duration.Companion.seconds
import kotlin.test.assertEquals
import kotlin.test.assertContentEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.AttachmentPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AttachmentChunkUploadRequest
import net.sylerio.zetr.rpc.AttachmentRpc
import net.sylerio.zetr.rpc.GroupOutboxRepository
import net.sylerio.zetr.rpc.MessagesRepository
import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.rpc.QueuedGroupMessage
import net.sylerio.zetr.rpc.RpcClient
import net.sylerio.zetr.rpc.RpcClientConfig
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Attachment
import selnero.AttachmentRef
import selnero.Contact
import selnero.GroupId
import selnero.GroupMessageStatus

/** The room's jobs between two users on one stand-in node, through the helpers the room joins. */
class RoomJobsTest {
    /** A TCP relay to the node whose connections can be cut while the node keeps running. */
    private class CuttableLink(private val nodePort: Int) : AutoCloseable {
        /**
         * Port 0 asks for a free loopback port, and the backlog of 50 lets several connections
         * queue.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * Copy-on-write because the accept thread adds sockets while cut() iterates over the list
         * from the test's thread.
         */
        private val open = CopyOnWriteArrayList<Socket>()
        /**
         * Volatile, so the accept thread sees cut() and restore() without other synchronisation.
         */
        @Volatile private var down = false
        val port: Int get() = server.localPort

        init {
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    // accept throws once the server socket is closed; runCatching turns that into
                    // null, which ends the loop.
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    // While the link is down, new connections are closed at once, so the client
                    // cannot reconnect until restore().
                    if (down) { client.close(); continue }
                    // Each accepted client gets its own connection to the node, and both sockets
                    // are tracked so cut() can close them.
                    val upstream = Socket(InetAddress.getLoopbackAddress(), nodePort)
                    open += client
                    open += upstream
                    // One pump thread per direction; when a pump ends through EOF or an error, it
                    // closes the socket on the far side, which then ends the other pump too.
                    thread(isDaemon = true) { runCatching { client.getInputStream().transferTo(upstream.getOutputStream()) }; upstream.close() }
                    thread(isDaemon = true) { runCatching { upstream.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
                }
            }
        }

        fun cut() {
            down = true
            // Closing every tracked socket ends all the pumps; errors from sockets that are
            // already closed are ignored.
            open.forEach { runCatching { it.close() } }
            open.clear()
        }

        fun restore() {
            // Only accepting is reopened: the connections that were cut stay closed, so the client
            // has to reconnect on its own.
            down = false
        }

        override fun close() {
            // Cuts first so the relay threads stop, then closes the server, which ends the accept
            // loop.
            cut()
            server.close()
        }
    }

    private class Room(val alice: AuthenticatedSession, val bob: AuthenticatedSession, val group: GroupSummary)

    /** alice and bob each on an install of their own, and a group alice made with bob. */
    private suspend fun StandInNodeFixture.room(link: CuttableLink? = null): Room {
        /**
         * Without a link, alice registers through the fixture directly; with a link, her profile
         * points at the relay port, so all her traffic passes through it.
         */
        val alice = if (link == null) register("alice") else {
            val linked = profile.copy(endpointAddress = "127.0.0.1:${link.port}")
            registerVaultIdentityFromForm(
                repository, linked, mutableStateOf("alice"), mutableStateOf(StandInNodeFixture.PASSPHRASE),
                mutableStateOf(node.bootstrapInviteCode),
            )
            // Registering from the form returns nothing usable here, so the signed-in session is
            // taken from the client.
            client.awaitSignedIn()
        }
        /**
         * newClient gives bob a separate client, so the two users share nothing but the node.
         */
        val bob = newClient().register("bob")
        val groups = mutableStateListOf<GroupSummary>()
        /**
         * On success the helper adds the new group to groups, so single() fails unless exactly one
         * group was created.
         */
        groupsHomeCreateGroupOrRollback(
            alice,
            mutableStateListOf(),
            groups,
            mutableStateOf(null),
            mutableStateOf(false),
            mutableStateOf(false),
            SnackbarHostState(),
            NewGroupDraft(name = "pair", contacts = listOf(Contact(bob.principalId, "bob"))),
        )
        return Room(alice, bob, groups.single())
    }

    /** The page the room of [groupId] shows [session], once [done] holds for it. */
    private suspend fun awaitPage(
        session: AuthenticatedSession,
        groupId: GroupId,
        done: (RoomMessagesPageState) -> Boolean,
    ): RoomMessagesPageState = withTimeout(30_000) {
        // Polls until done accepts a page; if the 30 s timeout runs out first, withTimeout throws
        // and the test fails.
        while (true) {
            val local = session.localDataStore
            // Merges the stored room messages with those in the local data store; a session
            // without a local store adds none.
            val raw = mergeRoomMessages(
                loadStoredRoomMessages(session, groupId, null),
                local?.loadMessages(groupId).orEmpty(),
            )
            // Without a local store, the last-read time falls back to 0.
            val page = buildRoomMessagesPage(raw, local?.lastReadAtMs(groupId) ?: 0L, session)
            if (done(page)) return@withTimeout page
            delay(200)
        }
        // while(true) is not an expression in Kotlin, so the lambda needs a value of the page type
        // after the loop; error returns Nothing and meets that need.
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    /**
     * The helper returns a nullable summary, so assertNotNull fails the test on a send that yields
     * none; each call passes a fresh group list and counter.
     */
    private suspend fun Room.send(from: AuthenticatedSession, text: String): RoomMessageSummary =
        assertNotNull(
            appendLocalMessageAndRefresh(from, group.id, text, null, null, mutableStateListOf(group), mutableStateOf(0)),
        )

    @Test
    fun messagesTravelBothWaysAndTheSenderSeesDeliveryThenRead(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            val sent = room.send(room.alice, "hello bob")
            // Waits until bob's page contains the sent id, then picks that one message.
            val atBob = awaitPage(room.bob, room.group.id) { page -> page.messages.any { it.id == sent.id } }
                .messages.single { it.id == sent.id }
            assertEquals("hello bob", atBob.text)
            assertEquals(false, atBob.isMine)
            // single() holds because alice's room contains only the message she sent.
            awaitPage(room.alice, room.group.id) { page ->
                page.messages.single().deliveryStatus == GroupDeliveryStatus.DELIVERED
            }

            // bob's room marks what it shows read, and the receipt goes back to alice
            markSelectedGroupReadIfVisible(room.group, true, atBob.isUnread, room.bob)
            awaitPage(room.alice, room.group.id) { page -> page.messages.single().deliveryStatus == GroupDeliveryStatus.READ }

            val reply = room.send(room.bob, "hi alice")
            // The reply must reach alice as a message that is not hers.
            awaitPage(room.alice, room.group.id) { page -> page.messages.any { it.id == reply.id && !it.isMine } }
        }
    }

    @Test
    fun anEditAndADeleteReachTheOtherSide(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            // The misspelt text is what the later edit corrects, so the check at bob can tell the
            // edited text from the original.
            val first = room.send(room.alice, "frist")
            val second = room.send(room.alice, "to be deleted")
            // Both messages must be at bob before they change, so the edit and the delete apply to
            // messages he already holds.
            awaitPage(room.bob, room.group.id) { page -> page.messages.size == 2 }

            val onUpdateMessage = EditMessageHandler(room.alice, mutableStateOf(0))
            updateGroupMessage(onUpdateMessage, room.group, first, "first")
            // Updating with empty text is the delete: afterwards bob's page must hold only the
            // edited message.
            onUpdateMessage(room.group.id, second.id, "")

            val atBob = awaitPage(room.bob, room.group.id) { page ->
                page.messages.size == 1 && page.messages.single().text == "first"
            }
            // The edit also sets editedAt on bob's copy.
            assertNotNull(atBob.messages.single().editedAt)
        }
    }

    @Test
    fun aDeleteStaysInTheSendersStoreWhenHerOwnCopyLandsWhileTheEditIsStored(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            val sent = room.send(room.alice, "to be deleted")
            // The original is delivered before the delete is drafted, so only the delete's own
            // writes race below.
            awaitPage(room.alice, room.group.id) { page -> page.messages.single().deliveryStatus == GroupDeliveryStatus.DELIVERED }
            val sync = (room.alice.appSession as ManagedMessengerClientAppSession).messengerSyncService
            // Empty text together with updateMessageId makes a delete draft for the sent message.
            val draft = assertNotNull(sync.prepareOutgoing(room.group.id, "", updateMessageId = sent.id))

            // The self-store's write lock (keyed by owner and vault) is held, so no write lands
            // until both writers below have had time to read: alice's own copy of the delete first,
            // then the stored edit.
            val held = CompletableDeferred<Unit>()
            val release = CompletableDeferred<Unit>()
            // Runs on the IO dispatcher, because the holder blocks on release while the test keeps
            // going.
            val holder = launch(Dispatchers.IO) {
                withPersonalStore(room.alice) { store -> store.withExclusive { held.complete(Unit); release.await() } }
            }
            // The lock must be held before publishing, or alice's own copy of the delete could be
            // written straight away.
            held.await()
            sync.publishDraft(draft)
            // The trace prints ids as their first eight hex characters, so both the owner and the
            // message are matched in that form.
            val alice = room.alice.principalId.toHex().take(8)
            val resolved = "owner=$alice inbound message-resolved sender=$alice"
            withTimeout(30_000) {
                // Waits until the trace shows alice resolving her own copy of this draft's
                // message, which means the inbound writer is running.
                while (ZetrTrace.log.lines().none { resolved in it && it.endsWith("message=${draft.message.messageId.toHex().take(8)}") }) delay(50)
            }
            // Gives the inbound writer time to reach the held lock.
            delay(1_000)
            // Launched rather than called, because the stored-edit writer blocks on the same lock;
            // the empty list means no recipient failed.
            val persist = launch { sync.persistFailedRecipients(draft, emptyList()) }
            delay(1_000)
            // Releasing the lock lets both waiting writers land, and the joins wait for them and
            // for the holder.
            release.complete(Unit)
            persist.join()
            holder.join()

            val stored = assertNotNull(withPersonalStore(room.alice) { store -> MessagesRepository(store).loadAll(room.group.id) })
            // The message's text is still empty, so the delete survives both writers in alice's
            // store.
            assertEquals("", stored.single { it.messageId == sent.id }.body.text)
        }
    }

    @Test
    fun aDraftIsKeptPerGroupAcrossSignIns(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            saveGroupDraft(room.alice, room.group.id, "half a thought")
            // Signs alice out and in again on the same client, so the draft has to survive in her
            // store and not in the session.
            logoutSession(fixture.repository)
            fixture.client.login("alice")
            val again = fixture.client.awaitSignedIn()
            // loadGroupDraft takes the raw id value, not the GroupId.
            assertEquals("half a thought", loadGroupDraft(again, room.group.id.value))

            // a send clears it
            persistEmptyGroupDraft(again, room.group)
            assertEquals("", loadGroupDraft(again, room.group.id.value))
        }
    }

    @Test
    fun messagingResumesAfterTheConnectionIsCutAndRestored(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            CuttableLink(fixture.node.tcpPort).use { link ->
                val room = fixture.room(link)
                val alice = room.alice.appSession as MessengerClientAppSession
                link.cut()
                // Waits until alice's client notices the drop before the link is restored.
                withTimeout(30_000) { alice.connectionState.first { it != ConnectionState.CONNECTED } }
                link.restore()
                // Allows more time than for the drop, because the client has to reconnect on its
                // own.
                withTimeout(60_000) { alice.connectionState.first { it == ConnectionState.CONNECTED } }

                // A message sent after reconnecting must still reach bob.
                val after = room.send(room.alice, "back again")
                awaitPage(room.bob, room.group.id) { page -> page.messages.any { it.id == after.id } }
            }
        }
    }

    @Test
    fun aFailedMessageIsRetriedAndReachesTheOtherSide(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            room.send(room.alice, "first")
            // A first delivered message, so alice's page has exactly one message for single() to
            // check.
            awaitPage(room.alice, room.group.id) { page -> page.messages.single().deliveryStatus == GroupDeliveryStatus.DELIVERED }
            // a publish to bob that failed: the message is stored FAILED with bob still to reach
            val sync = (room.alice.appSession as ManagedMessengerClientAppSession).messengerSyncService
            val draft = assertNotNull(sync.prepareOutgoing(room.group.id, "lost on the way"))
            // Passing every recipient as failed stores the message as FAILED, with bob still to be
            // reached.
            sync.persistFailedRecipients(draft, draft.recipients)
            val failed = awaitPage(room.alice, room.group.id) { page ->
                page.messages.any { it.deliveryStatus == GroupDeliveryStatus.FAILED }
            }.messages.single { it.deliveryStatus == GroupDeliveryStatus.FAILED }

            // Builds the retry launch for the failed message and runs it at once in this scope.
            RetryMessageLaunch(this, RetryMessageHandler(this, room.alice, mutableStateListOf(), mutableStateListOf(room.group), mutableStateOf(0)), room.group, failed)()
            awaitPage(room.bob, room.group.id) { page -> page.messages.any { it.id == failed.id } }
            // After the retry, the same id reaches bob and turns DELIVERED at alice.
            awaitPage(room.alice, room.group.id) { page ->
                page.messages.single { it.id == failed.id }.deliveryStatus == GroupDeliveryStatus.DELIVERED
            }

            // an outbox entry still QUEUED for the delivered message is stale: reconciling drops it
            withPersonalStore(room.alice) { store ->
                val delivered = MessagesRepository(store).loadAll(room.group.id).single { it.messageId == failed.id }
                // Puts a QUEUED copy of the delivered message back into the outbox, addressed to
                // bob.
                GroupOutboxRepository(store).saveQueued(
                    listOf(QueuedGroupMessage(delivered.copy(status = GroupMessageStatus.QUEUED), listOf(room.bob.principalId))),
                )
            }
            // reconcileLocalState returns true here, and the outbox is then empty.
            assertTrue(sync.reconcileLocalState())
            assertEquals(emptyList(), withPersonalStore(room.alice) { store -> GroupOutboxRepository(store).loadQueued() })
        }
    }

    @Test
    fun anOverSizeFileIsRefusedAndAnImageSentAsPullBlocksShowsOnTheOtherSide(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            val pending = mutableStateOf<PickedFile?>(null)
            val tooLarge = mutableStateOf(false)
            // One byte more than MAX_ATTACHMENT_BYTES, the smallest size that must be refused.
            val big = ByteArray((MAX_ATTACHMENT_BYTES + 1).toInt())
            acceptRoomAttachment(PickedFile("big.bin", "application/octet-stream", big.size.toLong(), big), pending, tooLarge)
            assertTrue(tooLarge.value)
            // A refused file sets tooLarge and leaves nothing pending.
            assertNull(pending.value)

            // A real 64 by 64 PNG, so bob's side can decode it and check the width.
            val png = ByteArrayOutputStream().also { out ->
                ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", out)
            }.toByteArray()
            // guessMimeType works from the name; bob's copy is later checked for image/png.
            acceptRoomAttachment(PickedFile("red.png", guessMimeType("red.png"), png.size.toLong(), png), pending, tooLarge)
            val alice = room.alice.appSession as MessengerClientAppSession

            // an upload that fails (no service answers in time) keeps the file pending and sends nothing
            val optimistic = mutableStateListOf<PendingRoomMessage>()
            // A pull-block client addressed to a principal that no service answers.
            val unanswered = PullBlockClient(alice.rpcSession, PrincipalId(BinaryData.fromUtf8("node-nobody")), RpcClientConfig(1.seconds))
            // The send callback throws if it is reached, so the test fails should the upload go on
            // after the failure.
            uploadGroupAttachment(
                assertNotNull(pending.value), "a square", true, optimistic, { _, _, _, _ -> error("not sent") },
                room.group, mutableStateOf(false), mutableStateOf(0f), room.alice, unanswered, pending,
            )
            // The file stays pending and no optimistic message is added, so the user can retry.
            assertNotNull(pending.value)
            assertTrue(optimistic.isEmpty())
            // The retry uses alice's real pull-block client and sends through the same helper as a
            // normal message.
            uploadGroupAttachment(
                assertNotNull(pending.value), "a square", true, mutableStateListOf(),
                { groupId, text, attachment, meta ->
                    appendLocalMessageAndRefresh(room.alice, groupId, text, attachment, meta, mutableStateListOf(room.group), mutableStateOf(0))
                },
                room.group, mutableStateOf(false), mutableStateOf(0f), room.alice, alice.openPullBlockClient(), pending,
            )

            // Waits for the message with an attachment; single() holds because it is the only
            // message in the room.
            val atBob = awaitPage(room.bob, room.group.id) { page -> page.messages.any { it.attachments.isNotEmpty() } }
                .messages.single()
            assertEquals("a square", atBob.text)
            val attachment = atBob.attachments.single()
            assertEquals("image/png", attachment.mimeType)
            val bob = RoomAttachmentClients(room.bob.appSession as MessengerClientAppSession)
            // Bob fetches the bytes with his own clients, using the pull-block metadata of the
            // message, and they must equal the PNG alice picked.
            val bytes = assertNotNull(roomAttachmentFileBytes(attachment, atBob.pullBlockMeta, bob))
            assertContentEquals(png, bytes)
            assertEquals(64, assertNotNull(roomImageBitmapFromBytesOrNull(bytes, attachment)).width)
        }
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    @Test
    fun anAttachmentInTheNodesChunkServiceIsDownloadedThroughAttachmentClient(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val room = fixture.room()
            // alice puts a two-chunk file in the chunk service, encrypted as AttachmentClient reads it
            val plain = ByteArray(300_000) { (it % 251).toByte() }
            val key = BinaryData.random(32)
            // A random attachment id and a random 32-byte key; both go into the message, and the
            // bytes go to the chunk service.
            val ref = AttachmentRef(BinaryData.random(16), key, plain.size.toLong(), chunkCount = 2)
            // An RPC client on alice's session, addressed to the node's attachment service on the
            // attachment RPC port.
            val rpc = RpcClient(
                room.alice.appSession!!.rpcSession,
                PrincipalId(BinaryData.fromUtf8("node-attachment")),
                AttachmentPorts.ATTACHMENT_RPC,
                RpcClientConfig(),
            )
            for (i in 0 until ref.chunkCount) {
                // minOf clips the last slice at the end of the data, so it may be shorter than
                // chunkSize.
                val chunk = plain.copyOfRange(i * ref.chunkSize, minOf((i + 1) * ref.chunkSize, plain.size))
                // The nonce label is the prefix, the key, a separator and the chunk index as four
                // bytes; only the last byte is set, from i.
                val label = "zetr:attachment:chunk:v1|".encodeToByteArray() + key.toByteArray() + "|".encodeToByteArray() +
                    byteArrayOf(0, 0, 0, i.toByte())
                // The nonce is the first nonceLength bytes of blake2b over the label, so each
                // chunk's nonce follows from the key and its index.
                val nonce = blake2b(label.toUByteArray()).copyOfRange(0, SymmetricKey.nonceLength)
                val encrypted = SymmetricKey(key.toByteArray().toUByteArray()).encryptWithNonce(chunk.toUByteArray(), nonce)
                // Each chunk is uploaded with its index and the total count.
                rpc.exec(AttachmentRpc.uploadChunk, AttachmentChunkUploadRequest(ref.attachmentId, i, ref.chunkCount, BinaryData.of(encrypted)))
            }
            rpc.close()
            // The message carries only the ref, so bob has to fetch and decrypt the chunks from
            // the service.
            assertNotNull(
                appendLocalMessageAndRefresh(
                    room.alice, room.group.id, "notes", Attachment("application/octet-stream", ref = ref), null,
                    mutableStateListOf(room.group), mutableStateOf(0),
                ),
            )

            val atBob = awaitPage(room.bob, room.group.id) { page -> page.messages.any { it.attachments.isNotEmpty() } }
                .messages.single()
            val bob = RoomAttachmentClients(room.bob.appSession as MessengerClientAppSession)
            // The decrypted download must equal the original bytes exactly.
            assertContentEquals(plain, roomAttachmentFileBytes(atBob.attachments.single(), atBob.pullBlockMeta, bob))
        }
    }
}
