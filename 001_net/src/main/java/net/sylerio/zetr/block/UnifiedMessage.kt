package net.sylerio.zetr.block

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Unified content model for Bus payloads: optional text plus optional binary metadata.
 */
@Serializable
data class UnifiedMessage(
    @Unsigned
    val schemaVersion: Int = 1,

    val text: String? = null,

    /** Optional binary metadata, keyed by name. */
    val metadata: Map<String, BinaryData> = emptyMap()
) {
    /**
     * Also runs when decoding, so a stored or received message with schemaVersion 0 throws instead
     * of loading.
     */
    init {
        require(schemaVersion > 0) { "schemaVersion must be > 0" }
    }
}
