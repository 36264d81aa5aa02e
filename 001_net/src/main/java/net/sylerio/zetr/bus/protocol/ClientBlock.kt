package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.sylerio.bipack.Fixed
import net.sylerio.bipack.Unsigned
import kotlin.time.Clock

/**
 * A block submitted by a client to the bus, addressed to each member of
 * [recipients].
 *
 * All constructor fields are part of the canonical form hashed into [blockId].
 */
@Serializable
data class ClientBlock(
    @Unsigned private val schemaVersion: Int = 1,
    private val tenantId: String? = null,
    private val messageId: BinaryData = BinaryData.random(9),
    val from: PrincipalId = C2nWire.UNSET_PRINCIPAL_ID,
    @Fixed
    val fromPort: UShort = 0u,
    @Fixed
    val port: UShort = 0u,
    val recipients: List<PrincipalId>,
    private val sentAtMs: Long = Clock.System.now().toEpochMilliseconds(),
    val payload: BinaryData,
) {
    /**
     * Runs before blockId is computed, as initializers run in declaration order; an invalid block
     * throws IllegalArgumentException and never gets an id.
     */
    init {
        require(schemaVersion > 0) { "schemaVersion must be > 0" }
        require(messageId.size > 0) { "messageId must not be empty" }
        require(recipients.isNotEmpty()) { "recipients must not be empty" }
        require(sentAtMs >= 0) { "sentAtMs must be >= 0" }
    }

    /**
     * Hash of the packed canonical form of this block, with recipients sorted. Not on the wire:
     * a decoded block computes it again from its fields.
     */
    @Transient
    val blockId: BlockId = run {
        // Sorting makes the id independent of recipient order; duplicates are kept, so listing a
        // recipient twice changes the id.
        val canonical = ClientBlockCanonical(
            schemaVersion, tenantId, messageId, from, fromPort, port,
            recipients.sorted(), sentAtMs, payload,
        )
        BlockId(WireCodec.hash(WireCodec.pack(ClientBlockCanonical.serializer(), canonical)))
    }

}
