/*
 * Serializable key rotation control message with an unsigned schema version (default 1) and
 * nullable init, ack, commit and confirm payloads.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class E2eRotationControl(
    @Unsigned
    val schemaVersion: Int = 1,
    val init: E2eRotateInit? = null,
    val ack: E2eRotateAck? = null,
    val commit: E2eRotateCommit? = null,
    val confirm: E2eRotateConfirm? = null,
)
