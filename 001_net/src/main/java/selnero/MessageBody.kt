package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * The content of a message: text, its identity, optional reply and update
 * references, attachments and extension metadata.
 */
@Extendable
@Serializable
data class MessageBody(

    /** Human-readable content. */
    val text: String,

    /**
     * Identity of *this* message. A random id is generated when none is given.
     */
    val messageId: MessageId = MessageId.random(),

    /**
     * The identity of the message this one responds to.
     * [MessageId.EMPTY] means no reply target.
     */
    val inReplyTo: MessageId = MessageId.EMPTY,

    /** Empty means a plain message with no attachments. */
    val attachments: List<Attachment> = emptyList(),

    /** Extension metadata: binary values keyed by name. */
    val metadata: Map<String, BinaryData> = emptyMap(),

    /** Creation timestamp; defaults to the current time. */
    val createdAt: Instant = Clock.System.now(),

    /**
     * When non-empty, this body is an update for the message with that id.
     */
    val updatesMessageId: MessageId = MessageId.EMPTY,
)
