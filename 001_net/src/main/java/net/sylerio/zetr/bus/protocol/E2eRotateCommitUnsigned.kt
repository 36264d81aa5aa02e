package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned payload of [E2eRotateCommit]. Binds the command-layer fields
 * (from/to/oldKeyId/timestampSec), the DH-step fields (init/ack ephemerals + nonce)
 * and the derived candidateKeyId.
 */
@Serializable
data class E2eRotateCommitUnsigned(
  val from: PrincipalId,
  val to: PrincipalId,
  val oldKeyId: BinaryData,
  val initEphemeralPublic: BinaryData,
  val ackEphemeralPublic: BinaryData,
  val nonce: BinaryData,
  val candidateKeyId: BinaryData,
  val timestampSec: Long,
)
