/*
 * Checks ClientLocalDataStore's merge rules over an in-memory LocalStore: messages are keyed by id
 * and kept in creation order, status and last-read time only move forward, and groups keep their
 * insertion order. Each test builds stores with store(), and every store shares the raw map, so a
 * second store over the same bytes sees what the first wrote. The last test seeds raw bytes before
 * any store exists, to check what happens to data written without a schema version.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.GroupId
import selnero.GroupKind
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageBody
import selnero.directPeerDisplayNameHint
import selnero.withDirectPeerDisplayNameHint

/** The local data store's merge rules: by message id, in creation order, and only ever forward. */
class ClientLocalDataStoreTest {
    /**
     * In-memory LocalStore backing every store in a test; each access locks the map because the
     * stores run on Dispatchers.Default.
     */
    private val raw = object : LocalStore {
        val map = HashMap<String, ByteArray>()
        override suspend fun get(key: String) = synchronized(map) { map[key] }
        override suspend fun put(key: String, data: ByteArray) = synchronized(map) { map[key] = data }
        override suspend fun delete(key: String) { synchronized(map) { map.remove(key) } }
        override suspend fun listKeys(prefix: String) = synchronized(map) { map.keys.filter { it.startsWith(prefix) } }
        // Nothing to release, since the data only lives in the map.
        override fun close() = Unit
    }
    private val me = BinaryData.random(32)
    private val peer = PrincipalId(BinaryData.random(32))
    private val groupId = GroupId.random()

    /**
     * Each call builds a fresh store over the same raw map; the SupervisorJob keeps one failed
     * child from cancelling the scope's other work.
     */
    private fun store() = ClientLocalDataStore(raw, me, CoroutineScope(SupervisorJob() + Dispatchers.Default))

    /**
     * Every message is from peer in groupId; createdAtMs sets the creation order and status
     * defaults to SENT.
     */
    private fun message(text: String, createdAtMs: Long, status: GroupMessageStatus = GroupMessageStatus.SENT) =
        GroupMessage(groupId, peer, MessageBody(text, createdAt = Instant.fromEpochMilliseconds(createdAtMs)), status)

    /**
     * Merge counts: [late, early] adds 2; the same pair again changes nothing and returns 0;
     * [edited, middle, early] returns 2, one status change plus one new id, with early unchanged.
     */
    @Test
    fun mergeReplacesByIdKeepsCreationOrderAndCountsOnlyChanges() = runBlocking {
        val store = store()
        val late = message("late", 3_000)
        val early = message("early", 1_000)
        // Taken before any merge, so the final assertion shows the flow follows later writes.
        val flow = store.messagesFlow(groupId)
        assertEquals(2, store.mergeMessages(groupId, listOf(late, early)))
        assertEquals(0, store.mergeMessages(groupId, listOf(early, late)))
        val edited = late.copy(status = GroupMessageStatus.READ)
        val middle = message("middle", 2_000)
        assertEquals(2, store.mergeMessages(groupId, listOf(edited, middle, early)))
        // Sorted by createdAt 1000, 2000, 3000, not by the order of the merge calls; edited
        // replaced late because copy kept its id.
        assertEquals(listOf(early, middle, edited), store.loadMessages(groupId))
        assertEquals(listOf(early, middle, edited), flow.value)
        // A second store over the same bytes reads the same list back.
        assertEquals(listOf(early, middle, edited), store().loadMessages(groupId))
    }

    @Test
    fun appendIgnoresKnownIdsAndStatusOnlyMovesForward() = runBlocking {
        val store = store()
        val first = message("first", 2_000, GroupMessageStatus.SENDING)
        assertTrue(store.appendMessage(first))
        assertFalse(store.appendMessage(first.copy(status = GroupMessageStatus.QUEUED)))
        val older = message("older", 1_000)
        assertTrue(store.appendMessage(older))
        assertEquals(listOf(older, first), store.loadMessages(groupId))

        assertTrue(store.promoteMessageStatus(groupId, first.messageId, GroupMessageStatus.DELIVERED))
        assertFalse(store.promoteMessageStatus(groupId, first.messageId, GroupMessageStatus.SENT))
        assertEquals(GroupMessageStatus.DELIVERED, store.loadMessages(groupId).last().status)
        assertFalse(store.updateMessage(message("unknown", 3_000)))
        assertEquals(2, store.loadMessages(groupId).size)

        // 5000 then 4000 leaves 5000, so an older read time never replaces a newer one.
        store.updateLastReadAtMs(groupId, 5_000)
        store.updateLastReadAtMs(groupId, 4_000)
        assertEquals(5_000, store.lastReadAtMs(groupId))
    }

    @Test
    fun groupsKeepTheirPlaceAndServerCopiesKeepTheLocalPeerName() = runBlocking {
        val store = store()
        val direct = Group(groupId = groupId, kind = GroupKind.DIRECT, memberPrincipalIds = listOf(peer))
        val other = Group(name = "other")
        store.upsertGroup(direct.withDirectPeerDisplayNameHint("Peer"))
        store.upsertGroup(other)
        store.upsertGroup(other.copy(name = "renamed"))
        assertEquals(listOf(groupId, other.groupId), store.loadGroups().map { it.groupId })
        // The rename of other added no second pending entry, so each group id is listed once, in
        // insertion order.
        assertEquals(listOf(groupId, other.groupId), store.getPendingGroupSyncs())

        // The server copy replaces the name but not the peer name hint set locally.
        store.upsertGroupFromServer(direct.copy(name = "from server"))
        val stored = store.findGroup(groupId)!!
        assertEquals("from server", stored.name)
        assertEquals("Peer", stored.directPeerDisplayNameHint())
    }

    @Test
    fun dataWithoutTheSchemaVersionIsWiped() = runBlocking {
        // Message bytes and an unrelated key, both written with no schema version.
        raw.map["msg/" + groupId.toHex()] = byteArrayOf(1, 2, 3)
        raw.map["stale"] = byteArrayOf(9)
        assertEquals(emptyList(), store().loadMessages(groupId))
        // Both were removed; only the store's schema_version key is left.
        assertEquals(listOf("schema_version"), raw.map.keys.toList())
    }
}
