package net.sylerio.zetr.rpc

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

/**
 * Keeps each group's messages in pages of at most pageSize entries plus one meta record holding
 * the last page index and the total count. Writes go through a caller's transaction.
 */
class MessagesRepository(
    private val store: PersonalSelfStore,
    private val pageSize: Int = 64,
) {
    data class MessagePageLocation(
        val pageIndex: Long,
        val messageIndex: Int,
    )

    init {
        require(pageSize > 0) { "pageSize must be positive" }
    }

    suspend fun append(transaction: PersonalSelfStore.Transaction, message: GroupMessage): Boolean =
        appendAndLocate(transaction, message) != null

    suspend fun appendAndLocate(
        transaction: PersonalSelfStore.Transaction,
        message: GroupMessage,
    ): MessagePageLocation? {
        val groupId = message.groupId
        val meta = loadMeta(transaction, groupId)
        val targetPageIndex: Long
        val targetPage = if (meta == null) {
            targetPageIndex = 0
            val firstPage = loadPage(transaction, groupId, targetPageIndex)
            // With no meta, page 0 may still hold messages, so it is checked for the id and
            // appended to without a size check.
            if (firstPage.messages.any { it.messageId == message.messageId }) return null
            firstPage
        } else {
            val lastPage = loadPage(transaction, groupId, meta.lastPageIndex)
            // Duplicate detection covers only the last page and the page about to be written;
            // earlier pages are not scanned. A duplicate returns null and writes nothing.
            if (lastPage.messages.any { it.messageId == message.messageId }) return null
            if (lastPage.messages.size < pageSize) {
                targetPageIndex = meta.lastPageIndex
                lastPage
            } else {
                // The last page is full, so the message opens the next page. That page is loaded
                // rather than assumed empty, because it may already be stored.
                targetPageIndex = meta.lastPageIndex + 1
                val nextPage = loadPage(transaction, groupId, targetPageIndex)
                if (nextPage.messages.any { it.messageId == message.messageId }) return null
                nextPage
            }
        }
        val updatedPage = targetPage.copy(messages = targetPage.messages + message)
        savePage(transaction, updatedPage)
        saveMeta(
            transaction,
            GroupMessagesMeta(
                groupId = groupId,
                lastPageIndex = targetPageIndex,
                totalMessages = (meta?.totalMessages ?: 0L) + 1,
            )
        )
        // messageIndex is the page size before the append, which is the new message's position.
        // Example: a page holding 3 messages gives index 3.
        return MessagePageLocation(
            pageIndex = targetPageIndex,
            messageIndex = targetPage.messages.size,
        )
    }

    /**
     * Opens its own transaction and scans every page without a hint. It returns true whenever the
     * id is found, even if the message is unchanged.
     */
    @Suppress("unused")
    suspend fun replace(message: GroupMessage): Boolean = store.transaction {
        val groupId = message.groupId
        val meta = loadMeta(this, groupId)
        val pageIndex = findMessagePageIndex(this, groupId, message.messageId, meta) ?: return@transaction false
        val page = loadPage(this, groupId, pageIndex)
        val updatedMessages = page.messages.map { existing ->
            if (existing.messageId == message.messageId) message else existing
        }
        savePage(this, page.copy(messages = updatedMessages))
        true
    }

    suspend fun replace(
        transaction: PersonalSelfStore.Transaction,
        message: GroupMessage,
        pageIndexHint: Long? = null,
    ): Boolean =
        updateMessage(
            transaction = transaction,
            groupId = message.groupId,
            messageId = message.messageId,
            pageIndexHint = pageIndexHint,
        ) { message } != null

    suspend fun findMessage(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
        pageIndexHint: Long? = null,
    ): GroupMessage? {
        val meta = loadMeta(transaction, groupId)
        return findMessageLocation(transaction, groupId, messageId, meta, pageIndexHint)?.message
    }

    suspend fun findMessageLocation(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
        pageIndexHint: Long? = null,
    ): MessagePageLocation? {
        val meta = loadMeta(transaction, groupId)
        return findMessageLocation(transaction, groupId, messageId, meta, pageIndexHint)?.location
    }

    suspend fun updateMessage(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
        pageIndexHint: Long? = null,
        transform: (GroupMessage) -> GroupMessage,
    ): GroupMessage? {
        val meta = loadMeta(transaction, groupId)
        val located = findMessageLocation(transaction, groupId, messageId, meta, pageIndexHint) ?: return null
        val existing = located.message
        val updated = transform(existing)
        // Data-class equality decides whether to write; an unchanged result skips savePage, yet it
        // is still returned, and null means only "not found".
        if (updated != existing) {
            savePage(
                transaction,
                located.page.copy(
                    messages = located.page.messages.toMutableList().also { messages ->
                        messages[located.messageIndex] = updated
                    },
                ),
            )
        }
        return updated
    }

    suspend fun loadAll(groupId: GroupId): List<GroupMessage> {
        val meta = loadMeta(groupId) ?: return emptyList()
        return loadAll(groupId, meta)
    }

    suspend fun loadAll(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
    ): List<GroupMessage> {
        // This overload rebuilds meta from the stored pages first. The overload without a
        // transaction trusts meta, and pages missing from it load as empty.
        val meta = repairMeta(transaction, groupId) ?: return emptyList()
        // totalMessages is a Long; clamping keeps toInt from overflowing when sizing the list.
        val result = ArrayList<GroupMessage>(meta.totalMessages.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        for (pageIndex in 0..meta.lastPageIndex) {
            // Yielding between page loads lets long scans be cancelled and lets other coroutines
            // run.
            yield()
            val page = loadPage(transaction, groupId, pageIndex)
            result += page.messages
        }
        return result
    }

    private suspend fun loadAll(
        groupId: GroupId,
        meta: GroupMessagesMeta,
    ): List<GroupMessage> {
        val result = ArrayList<GroupMessage>(meta.totalMessages.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        for (pageIndex in 0..meta.lastPageIndex) {
            yield()
            val page = loadPage(groupId, pageIndex)
            result += page.messages
        }
        return result
    }

    suspend fun loadGroupStates(
        groupIds: Collection<GroupId>,
        ownerPrincipalId: PrincipalId,
        localReadMarks: Map<GroupId, Long>,
    ): Map<GroupId, GroupMessageState> {
        // Duplicates are dropped so each group is loaded once. A group with no local mark starts
        // from 0.
        val uniqueGroupIds = groupIds.distinct()
        if (uniqueGroupIds.isEmpty()) return emptyMap()
        // Groups load concurrently. If one load fails, coroutineScope cancels the rest and
        // rethrows.
        return coroutineScope {
            uniqueGroupIds.map { groupId ->
                async {
                    groupId to loadGroupStateDirect(
                        groupId,
                        ownerPrincipalId,
                        localReadMarks[groupId] ?: 0L,
                    )
                }
            }.awaitAll().toMap()
        }
    }

    suspend fun loadSlice(
        groupId: GroupId,
        beforeMessageId: MessageId?,
        limit: Int,
    ): GroupMessagesSlice {
        require(limit >= 0) { "limit must be non-negative" }
        // A zero limit returns totalCount 0 without reading meta, not the stored count.
        if (limit == 0) return GroupMessagesSlice(totalCount = 0, messages = emptyList())
        val meta = loadMeta(groupId) ?: return GroupMessagesSlice(totalCount = 0, messages = emptyList())
        val totalCount = meta.totalMessages.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        return GroupMessagesSlice(
            totalCount = totalCount,
            messages = if (beforeMessageId != null)
                loadBeforeFromMeta(groupId, beforeMessageId, meta, limit)
            else
                loadRecentFromMeta(groupId, meta, limit),
        )
    }

    suspend fun clear(groupId: GroupId) {
        store.transaction {
            val meta = loadMeta(this, groupId) ?: return@transaction
            // Only pages up to the recorded lastPageIndex are deleted. Pages beyond it stay
            // stored.
            for (pageIndex in 0..meta.lastPageIndex) {
                yield()
                delete(MESSAGES_NAMESPACE, pageSlot(groupId, pageIndex))
            }
            // The meta goes in the same transaction as the pages, so either all of them are
            // removed or none are.
            delete(MESSAGES_NAMESPACE, metaSlot(groupId))
        }
    }

    suspend fun repairGroup(transaction: PersonalSelfStore.Transaction, groupId: GroupId) {
        repairMeta(transaction, groupId)
    }

    internal suspend fun loadGroupStateDirect(
        groupId: GroupId,
        ownerPrincipalId: PrincipalId,
        localReadMarkMs: Long,
    ): GroupMessageState {
        val meta = loadMeta(groupId) ?: return GroupMessageState()
        // A missing or unreadable server read mark counts as 0, so only the local mark then limits
        // what is unread.
        val serverReadMarkMs = runCatching {
            store.load(
                READ_MARKS_NAMESPACE,
                encodeToBase64Url(groupId.value.toByteArray()),
                Long.serializer(),
            ) ?: 0L
        }.getOrDefault(0L)
        val readMarkMs = maxOf(localReadMarkMs, serverReadMarkMs)
        var last: GroupMessage? = null
        var unread = 0
        // Walking from the newest page lets the first non-empty page supply the last message,
        // while unread counts still cover every page.
        for (pageIndex in meta.lastPageIndex downTo 0) {
            yield()
            val messages = loadPage(groupId, pageIndex).messages
            if (last == null && messages.isNotEmpty()) {
                last = messages.last()
            }
            // Own messages and messages not in RECEIVED status never count. The strict comparison
            // treats a message created exactly at the mark as read.
            unread += messages.count { message ->
                message.senderPrincipalId != ownerPrincipalId &&
                    message.status == GroupMessageStatus.RECEIVED &&
                    message.body.createdAt.toEpochMilliseconds() > readMarkMs
            }
        }
        return GroupMessageState(last, unread)
    }

    private suspend fun loadRecentFromMeta(
        groupId: GroupId,
        meta: GroupMessagesMeta,
        limit: Int,
    ): List<GroupMessage> {
        // Capacity is capped at pageSize so a large limit does not preallocate a large list.
        val result = ArrayList<GroupMessage>(limit.coerceAtMost(pageSize))
        for (pageIndex in meta.lastPageIndex downTo 0) {
            yield()
            val messages = loadPage(groupId, pageIndex).messages
            // Messages are collected newest first and reversed on return, so the slice runs oldest
            // to newest. Example: pages [a,b],[c,d] with limit 3 collect d,c,b and return b,c,d.
            for (index in messages.indices.reversed()) {
                result += messages[index]
                if (result.size == limit) return result.reversed()
            }
        }
        return result.reversed()
    }

    private suspend fun loadBeforeFromMeta(
        groupId: GroupId,
        beforeMessageId: MessageId,
        meta: GroupMessagesMeta,
        limit: Int,
    ): List<GroupMessage> {
        val pageIndex = findMessagePageIndex(groupId, beforeMessageId, meta) ?: return emptyList()
        val result = ArrayList<GroupMessage>(limit.coerceAtMost(pageSize))
        val page = loadPage(groupId, pageIndex).messages
        val markerIndex = page.indexOfFirst { it.messageId == beforeMessageId }
        var indexInPage = markerIndex - 1
        // markerIndex is -1 when the marker has vanished since findMessagePageIndex found it on a
        // separate read, giving -2 here and an empty result. A marker at index 0 gives -1, so
        // reading starts on the previous page.
        if (indexInPage < -1) return emptyList()
        var pageIndexCursor = if (indexInPage >= 0) pageIndex else pageIndex - 1
        while (pageIndexCursor >= 0) {
            yield()
            val currentPage = loadPage(groupId, pageIndexCursor).messages
            // An empty page has lastIndex -1, so the loop below does nothing and the cursor moves
            // to the next older page.
            val from = if (indexInPage >= 0) indexInPage.coerceAtMost(currentPage.lastIndex) else currentPage.lastIndex
            for (index in from downTo 0) {
                result += currentPage[index]
                if (result.size == limit) return result.reversed()
            }
            pageIndexCursor -= 1
            // After the first page, Int.MAX_VALUE makes coerceAtMost pick lastIndex, so each older
            // page is read from its end.
            indexInPage = Int.MAX_VALUE
        }
        return result.reversed()
    }

    private suspend fun findMessagePageIndex(
        groupId: GroupId,
        messageId: MessageId,
        meta: GroupMessagesMeta?,
    ): Long? {
        val existingMeta = meta ?: return null
        for (pageIndex in existingMeta.lastPageIndex downTo 0) {
            yield()
            if (loadPage(groupId, pageIndex).messages.any { it.messageId == messageId }) {
                return pageIndex
            }
        }
        return null
    }

    private suspend fun findMessagePageIndex(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
        meta: GroupMessagesMeta?,
    ): Long? = findMessageLocation(
        transaction = transaction,
        groupId = groupId,
        messageId = messageId,
        meta = meta,
        pageIndexHint = null,
    )?.location?.pageIndex

    private suspend fun findMessageLocation(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        messageId: MessageId,
        meta: GroupMessagesMeta?,
        pageIndexHint: Long?,
    ): LocatedMessagePage? {
        val existingMeta = meta ?: return null
        // A hint outside 0..lastPageIndex is ignored. A page that does hold the id is found with
        // one load instead of a scan.
        if (pageIndexHint != null && pageIndexHint in 0..existingMeta.lastPageIndex) {
            val page = loadPage(transaction, groupId, pageIndexHint)
            val messageIndex = page.messages.indexOfFirst { it.messageId == messageId }
            if (messageIndex >= 0) {
                return LocatedMessagePage(page = page, messageIndex = messageIndex)
            }
        }
        // Scan from the newest page down, skipping the already checked hinted page
        for (pageIndex in existingMeta.lastPageIndex downTo 0) {
            // The hinted page was already searched, so it is not loaded again.
            if (pageIndex == pageIndexHint) continue
            yield()
            val page = loadPage(transaction, groupId, pageIndex)
            val messageIndex = page.messages.indexOfFirst { it.messageId == messageId }
            if (messageIndex >= 0) {
                return LocatedMessagePage(page = page, messageIndex = messageIndex)
            }
        }
        return null
    }

    private suspend fun loadMeta(groupId: GroupId): GroupMessagesMeta? =
        store.load(
            MESSAGES_NAMESPACE,
            metaSlot(groupId),
            GroupMessagesMeta.serializer(),
        )

    private suspend fun loadMeta(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
    ): GroupMessagesMeta? = transaction.load(
        MESSAGES_NAMESPACE,
        metaSlot(groupId),
        GroupMessagesMeta.serializer(),
    )

    private suspend fun saveMeta(
        transaction: PersonalSelfStore.Transaction,
        meta: GroupMessagesMeta,
    ) {
        transaction.save(
            MESSAGES_NAMESPACE,
            metaSlot(meta.groupId),
            meta,
            GroupMessagesMeta.serializer(),
        )
    }

    /**
     * A missing page comes back as an empty page carrying this group and index, so saving it
     * targets the same slot.
     */
    private suspend fun loadPage(
        groupId: GroupId,
        pageIndex: Long,
    ): GroupMessagesPage =
        store.load(
            MESSAGES_NAMESPACE,
            pageSlot(groupId, pageIndex),
            GroupMessagesPage.serializer(),
        ) ?: GroupMessagesPage(groupId = groupId, pageIndex = pageIndex)

    private suspend fun loadPage(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
        pageIndex: Long,
    ): GroupMessagesPage = transaction.load(
        MESSAGES_NAMESPACE,
        pageSlot(groupId, pageIndex),
        GroupMessagesPage.serializer(),
    ) ?: GroupMessagesPage(groupId = groupId, pageIndex = pageIndex)

    private suspend fun savePage(transaction: PersonalSelfStore.Transaction, page: GroupMessagesPage) {
        transaction.save(
            MESSAGES_NAMESPACE,
            pageSlot(page.groupId, page.pageIndex),
            page,
            GroupMessagesPage.serializer(),
        )
    }

    // Rebuilds the group meta by scanning consecutive pages starting from page 0
    private suspend fun repairMeta(
        transaction: PersonalSelfStore.Transaction,
        groupId: GroupId,
    ): GroupMessagesMeta? {
        val existing = loadMeta(transaction, groupId)
        var lastPageIndex = -1L
        var totalMessages = 0L
        var pageIndex = 0L
        while (true) {
            yield()
            val page = transaction.load(
                MESSAGES_NAMESPACE,
                pageSlot(groupId, pageIndex),
                GroupMessagesPage.serializer(),
            ) ?: break
            lastPageIndex = pageIndex
            totalMessages += page.messages.size
            pageIndex += 1
        }
        // No page 0 means the group holds nothing, so any stale meta is removed. The scan stops at
        // the first missing page, so pages after a gap are neither counted nor reached.
        if (lastPageIndex < 0) {
            if (existing != null) {
                transaction.delete(MESSAGES_NAMESPACE, metaSlot(groupId))
            }
            return null
        }
        val repaired = GroupMessagesMeta(
            groupId = groupId,
            lastPageIndex = lastPageIndex,
            totalMessages = totalMessages,
        )
        // Meta is written only when the rebuilt value differs, which avoids a needless write.
        if (existing != repaired) {
            saveMeta(transaction, repaired)
        }
        return repaired
    }

    private fun metaSlot(groupId: GroupId): String =
        "meta." + encodeToBase64Url(groupId.value.toByteArray())

    /**
     * Slots are keyed by the base64url group id plus the decimal page index, so each group's pages
     * sit under their own prefix.
     */
    private fun pageSlot(groupId: GroupId, pageIndex: Long): String =
        "page." + encodeToBase64Url(groupId.value.toByteArray()) + "." + pageIndex

    private data class LocatedMessagePage(
        val page: GroupMessagesPage,
        val messageIndex: Int,
    ) {
        val location: MessagePageLocation
            get() = MessagePageLocation(
                pageIndex = page.pageIndex,
                messageIndex = messageIndex,
            )

        val message: GroupMessage
            get() = page.messages[messageIndex]
    }

    companion object {
        private const val MESSAGES_NAMESPACE = "selnero.messages"
        private const val READ_MARKS_NAMESPACE = "zetr.read_marks"
    }
}
