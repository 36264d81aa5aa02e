package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * A message in a group, identified by [groupId], that also tracks the
 * [senderPrincipalId] of the member who wrote it.
 *
 * Group messages are extensible via bipack's `@Extendable` annotation ([extensionData]).
 */
@Extendable
@Serializable
data class GroupMessage(
    val groupId: GroupId,
    /** The [PrincipalId] of the group member who sent this message. */
    val senderPrincipalId: PrincipalId,
    val body: MessageBody,
    val status: GroupMessageStatus = GroupMessageStatus.RECEIVED,
    val receivedAt: Instant = Clock.System.now(),
    val extensionData: Map<String, @Serializable(with = BinaryDataSerializer::class) BinaryData> = emptyMap(),
    /**
     * Timestamp of the last edit, or `null` if never edited.
     * When non-null, [body].text is empty and there are no attachments, this message has been deleted-for-everyone.
     */
    val editedAt: Instant? = null,
) {
    /**
     * Read from body on each access, so copy(body = ...) also changes the id unless the new body
     * keeps its messageId. As a getter with no backing field, it is not serialized on its own; the
     * encoded body is what carries it.
     */
    val messageId get() = body.messageId

    /** `true` when this message has been deleted-for-everyone (edited to empty text with no attachments). */
    val isDeleted: Boolean get() = editedAt != null && body.text.isEmpty() && body.attachments.isEmpty()
}
