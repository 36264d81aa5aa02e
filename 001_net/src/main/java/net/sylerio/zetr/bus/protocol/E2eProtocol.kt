/*
 * Frames, signs and checks the messages of a four-step end-to-end key rotation (init, ack, commit,
 * confirm) and derives the keys they agree on. A control message is packed behind a text marker
 * and recognized again by that marker. Each step's fields are hashed under its own label, and that
 * digest is what signRotation signs and verifyRotation checks. The functions share no state, and
 * only nowSec reads the clock.
 */
package net.sylerio.zetr.bus.protocol

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

internal operator fun BinaryData.plus(other: BinaryData): BinaryData = BinaryData.of(this.toByteArray() + other.toByteArray())

/**
 * Copies the first min(size, this.size) bytes, so a shorter input comes back whole rather than
 * padded.
 */
internal fun BinaryData.take(size: Int): BinaryData {
    val array = this.toByteArray()
    return BinaryData.of(array.copyOfRange(0, minOf(size, this.size)))
}

/**
 * Gives a 16-byte identifier for a shared key by hashing it under a fixed label and keeping the
 * first 16 bytes.
 */
fun deriveSessionKeyId(sharedKey: BinaryData): BinaryData =
    WireCodec.hash(BinaryData.fromUtf8("zetr:e2e:session-key-id:v1") + sharedKey).take(16)

// Marks a payload as a packed rotation control message.
private const val rotationControlPrefix = "ZE2ER1"

internal fun encodeRotationControl(control: E2eRotationControl): BinaryData =
    BinaryData.fromUtf8(rotationControlPrefix) + WireCodec.pack(E2eRotationControl.serializer(), control)

internal fun decodeRotationControl(payload: BinaryData): E2eRotationControl? {
    val marker = BinaryData.fromUtf8(rotationControlPrefix)
    // A payload no longer than the marker has no body and is rejected before any bytes are
    // compared.
    if (payload.size <= marker.size) return null
    val prefix = payload.toByteArray().copyOfRange(0, marker.size)
    if (!prefix.contentEquals(marker.toByteArray())) return null
    // A body that fails to unpack yields null instead of throwing, so callers treat it as not a
    // rotation control.
    return runCatching {
        val body = BinaryData.of(payload.toByteArray().copyOfRange(marker.size, payload.size))
        WireCodec.unpack(E2eRotationControl.serializer(), body)
    }.getOrNull()
}

/**
 * Each step hashes under a different label, so identical field values give different digests for
 * init, ack, commit and confirm.
 */
fun rotateInitPayload(unsigned: E2eRotateInitUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:init:v1") +
                unsigned.from.value +
                unsigned.to.value +
                unsigned.oldKeyId +
                unsigned.initEphemeralPublic +
                unsigned.nonce +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

fun rotateAckPayload(unsigned: E2eRotateAckUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:ack:v1") +
                unsigned.from.value +
                unsigned.to.value +
                unsigned.oldKeyId +
                unsigned.initEphemeralPublic +
                unsigned.ackEphemeralPublic +
                unsigned.nonce +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

fun rotateCommitPayload(unsigned: E2eRotateCommitUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:commit:v1") +
                unsigned.from.value +
                unsigned.to.value +
                unsigned.oldKeyId +
                unsigned.initEphemeralPublic +
                unsigned.ackEphemeralPublic +
                unsigned.nonce +
                unsigned.candidateKeyId +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

fun rotateConfirmPayload(unsigned: E2eRotateConfirmUnsigned): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:confirm:v1") +
                unsigned.from.value +
                unsigned.to.value +
                unsigned.oldKeyId +
                unsigned.nonce +
                unsigned.candidateKeyId +
                BinaryData.fromUtf8(unsigned.timestampSec.toString())
    )

@OptIn(ExperimentalUnsignedTypes::class)
@Suppress("OPT_IN_USAGE")
fun signRotation(signingKey: SigningSecretKey, payload: BinaryData): BinaryData =
    BinaryData.of(signingKey.sign(payload.toByteArray().asUByteArray()).asByteArray())

@OptIn(ExperimentalUnsignedTypes::class)
@Suppress("OPT_IN_USAGE")
internal fun verifyRotation(from: PrincipalId, payload: BinaryData, signature: BinaryData): Boolean = runCatching {
    VerifyingPublicKey(from.value.toByteArray().asUByteArray())
        .verify(signature.toByteArray().asUByteArray(), payload.toByteArray().asUByteArray())
}.getOrDefault(false)

@OptIn(ExperimentalTime::class)
internal fun nowSec(): Long = Clock.System.now().toEpochMilliseconds() / 1000L

/**
 * Keys on the first signature present in the order init, ack, commit, confirm; with none present,
 * only the label is hashed.
 */
internal fun E2eRotationControl.replayKey(): BinaryData =
    WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:replay:v1") +
                (init?.signature ?: ack?.signature ?: commit?.signature ?: confirm?.signature ?: BinaryData.EMPTY)
    )

/**
 * The window is inclusive at both ends: with now 1000 and skew 30, timestamps 970 through 1030
 * pass.
 */
internal fun isFresh(messageSec: Long, nowSec: Long, maxSkewSec: Long): Boolean =
    messageSec >= nowSec - maxSkewSec && messageSec <= nowSec + maxSkewSec

@OptIn(ExperimentalUnsignedTypes::class)
internal fun deriveRotateSharedKey(
    remote: PrincipalId,
    local: PrincipalId,
    oldKeyId: BinaryData,
    initPublic: BinaryData,
    ackPublic: BinaryData,
    nonce: BinaryData,
    localSecret: UByteArray,
    remotePublic: UByteArray,
): BinaryData {
    // Both peers reach the same scalar-multiplication result from their own secret and the other's
    // public key.
    val shared = ScalarMultiplication.scalarMultiplication(localSecret, remotePublic)
    // Order the principals so both sides hash the same input.
    val low = if (local <= remote) local else remote
    val high = if (local <= remote) remote else local
    // Keeps at most 32 bytes of the digest as the new shared key.
    return WireCodec.hash(
        BinaryData.fromUtf8("zetr:e2e:rotate:dh:v1") +
                BinaryData.of(shared.asByteArray()) +
                low.value +
                high.value +
                oldKeyId +
                initPublic +
                ackPublic +
                nonce
    ).take(32)
}
