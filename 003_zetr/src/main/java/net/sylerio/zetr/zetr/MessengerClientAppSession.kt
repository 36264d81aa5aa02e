package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow

import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.DiagnosticsClient
import net.sylerio.zetr.rpc.PullBlockClient

import selnero.Attachment
import selnero.GroupId
import selnero.GroupMessage
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * An app session that also carries the messenger: local data, message sending and the helper
 * clients opened over its RPC session.
 */
interface MessengerClientAppSession : ClientAppSession {
    val localDataStore: ClientLocalDataStore?
    /** Grows whenever the messenger data changed, so observers know to reload. */
    val messengerVersion: StateFlow<Long>
    val pendingInboundMessages: StateFlow<List<GroupMessage>>

    fun clearPendingInboundMessages(groupId: GroupId, confirmedIds: Set<MessageId>)

    suspend fun appendGroupMessage(
        groupId: GroupId,
        text: String,
        attachment: Attachment?,
        pullBlockMeta: PullBlockMeta?,
    ): GroupMessage?

    suspend fun markGroupMessagesRead(groupId: GroupId): Boolean

    suspend fun updateGroupReadMark(groupId: GroupId, atMs: Long)

    suspend fun retryGroupMessage(groupId: GroupId, messageId: MessageId): GroupMessage?

    suspend fun updateGroupMessage(groupId: GroupId, messageId: MessageId, newText: String): Boolean

    fun openAdminClient(nodePrincipalId: PrincipalId): AdminClient?

    fun openDiagnosticsClient(): DiagnosticsClient

    fun openAttachmentClient(): AttachmentClient

    fun openPullBlockClient(): PullBlockClient
}
