package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.sylerio.crypto2.DecryptingSecretKey

/**
 * Runs the four-step key rotation (init, ack, commit, confirm) with each remote principal.
 * Per-remote state lives in three maps, and every map access is made inside rotationLock.
 */
class ProtectedClientSession(
    internal val sessionResolver: E2eSessionKeyLifecycleResolver?,
    internal val rotationConfig: E2eSessionRotationConfig,
    internal val localPrincipalId: PrincipalId,
) : ClientSession {

    private val rotationLock = Mutex()
    /**
     * Rotations this side started, keyed by remote. An entry gains candidateKey only once a
     * matching ack arrives, and is removed when the confirm installs the key.
     */
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    /**
     * Inits received from a remote, holding the derived candidate until the matching commit
     * arrives. A newer init from the same remote replaces the entry.
     */
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    /**
     * The last rotation installed for each remote. A repeated commit for it is answered with a
     * fresh confirm instead of being dropped.
     */
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()

    /**
     * Returns false only when rotation is disabled, there is no resolver, or plain does not decode
     * as a rotation control. Every other outcome returns true, including rejected, stale or
     * unmatched controls, so the caller treats the message as consumed.
     */
    private suspend fun handleRotationControlInbound(
        sender: PrincipalId,
        plain: BinaryData,
        envelope: E2eEnvelope,
        matched: E2eSessionSharedKey,
    ): Boolean {
        if (!rotationConfig.enabled) return false
        val lifecycle = sessionResolver ?: return false
        yield()
        val control = decodeRotationControl(plain) ?: return false
        yield()
        val replay = control.replayKey()
        // Runs before any state lookup, so a control whose replay key was already seen never
        // changes state or triggers a reply.
        if (markRotationReplaySeen(replay)) {
            // Replayed rotate messages are ignored as idempotent no-op.
            return true
        }

        val now = nowSec()
        // Stale entries are purged with the same now that the freshness checks below use.
        cleanupStaleRotationState(now)
        val maxSkew = rotationConfig.maxClockSkewSec
        when {
            control.init != null -> {
                val init = control.init
                // Checks run cheapest first: timestamp, addressing, binding to the key that
                // decrypted the message, and only then the signature.
                if (!isFresh(init.timestampSec, now, maxSkew)) return true
                if (init.to != localPrincipalId || init.from != sender) return true
                if (init.oldKeyId != matched.keyId) return true
                yield()
                if (!verifyRotation(sender, rotateInitPayload(init.unsigned()), init.signature))
                    return true
                yield()

                // A new ephemeral key is made for every accepted init. Its public half goes back
                // in the ack.
                val ackSecret = DecryptingSecretKey.new()
                val ackPublic = BinaryData.of(ackSecret.publicKey.keyBytes)
                val candidate =
                    deriveRotateSharedKey(
                        initiator = sender,
                        responder = localPrincipalId,
                        oldKeyId = init.oldKeyId,
                        initPublic = init.initEphemeralPublic,
                        ackPublic = ackPublic,
                        nonce = init.nonce,
                        inputKeyMaterial = ackSecret.keyBytes,
                        localPublicKeyBytes = init.initEphemeralPublic.toByteArray().asUByteArray(),
                    )
                yield()
                // Storing the pending rotation drops any completed record for this sender. After
                // that, a late commit for the earlier rotation no longer gets a resent confirm.
                rotationLock.withLock {
                    inboundPendingByRemote[sender] =
                        InboundRotationPending(
                            oldKeyId = init.oldKeyId,
                            nonce = init.nonce,
                            candidateKey = candidate,
                            candidateKeyId = candidate.deriveSessionKeyId(),
                            timestampSec = now,
                        )
                    inboundCompletedByRemote.remove(sender)
                }

                // Without a signing key the pending rotation is still recorded, but no ack is
                // sent.
                val signingKey = rotationConfig.signingKey ?: return true
                val ackUnsigned =
                    E2eRotateAckUnsigned(
                        from = localPrincipalId,
                        to = sender,
                        oldKeyId = init.oldKeyId,
                        nonce = init.nonce,
                        initEphemeralPublic = init.initEphemeralPublic,
                        ackEphemeralPublic = ackPublic,
                        timestampSec = now,
                    )
                val ack =
                    E2eRotateAck(
                        from = ackUnsigned.from,
                        to = ackUnsigned.to,
                        oldKeyId = ackUnsigned.oldKeyId,
                        nonce = ackUnsigned.nonce,
                        initEphemeralPublic = ackUnsigned.initEphemeralPublic,
                        ackEphemeralPublic = ackUnsigned.ackEphemeralPublic,
                        timestampSec = ackUnsigned.timestampSec,
                        signature = signingKey.signRotation(rotateAckPayload(ackUnsigned)),
                    )
                yield()
                // Replies go out under the key that decrypted the incoming control. The peer has
                // not installed the candidate yet.
                publishRotationControl(
                    remote = sender,
                    using = matched,
                    control = E2eRotationControl(ack = ack),
                )
                return true
            }

            control.ack != null -> {
                val ack = control.ack
                if (!isFresh(ack.timestampSec, now, maxSkew)) return true
                if (ack.to != localPrincipalId || ack.from != sender) return true
                yield()
                if (!verifyRotation(sender, rotateAckPayload(ack.unsigned()), ack.signature))
                    return true
                yield()

                val state =
                    rotationLock.withLock {
                        rotationStateByRemote[sender]
                    } ?: return true
                val outbound = state
                // The ack must echo the old key id, nonce and init public key of the rotation
                // started here. Otherwise it is ignored and the outbound state is left unchanged.
                if (outbound.oldKeyId != ack.oldKeyId) return true
                if (outbound.initNonce != ack.nonce) return true
                if (outbound.initPublic != ack.initEphemeralPublic) return true
                val candidate =
                    deriveRotateSharedKey(
                        initiator = sender,
                        responder = localPrincipalId,
                        oldKeyId = ack.oldKeyId,
                        initPublic = ack.initEphemeralPublic,
                        ackPublic = ack.ackEphemeralPublic,
                        nonce = ack.nonce,
                        inputKeyMaterial = outbound.initSecret.keyBytes,
                        localPublicKeyBytes = ack.ackEphemeralPublic.toByteArray().asUByteArray(),
                    )
                yield()
                val candidateKeyId = candidate.deriveSessionKeyId()
                // Moving to WAITING_FOR_CONFIRM resets attempts to 0 and restarts timestampSec for
                // the new phase.
                rotationLock.withLock {
                    rotationStateByRemote[sender] =
                        outbound.copy(
                            phase = RotationPhase.WAITING_FOR_CONFIRM,
                            ackEphemeralPublic = ack.ackEphemeralPublic,
                            candidateKey = candidate,
                            candidateKeyId = candidateKeyId,
                            timestampSec = now,
                            attempts = 0,
                        )
                }

                val signingKey = rotationConfig.signingKey ?: return true
                val commitUnsigned =
                    E2eRotateCommitUnsigned(
                        from = localPrincipalId,
                        to = sender,
                        oldKeyId = ack.oldKeyId,
                        nonce = ack.nonce,
                        initEphemeralPublic = ack.initEphemeralPublic,
                        ackEphemeralPublic = ack.ackEphemeralPublic,
                        candidateKeyId = candidateKeyId,
                        timestampSec = now,
                    )
                val commit =
                    E2eRotateCommit(
                        from = commitUnsigned.from,
                        to = commitUnsigned.to,
                        oldKeyId = commitUnsigned.oldKeyId,
                        nonce = commitUnsigned.nonce,
                        initEphemeralPublic = commitUnsigned.initEphemeralPublic,
                        ackEphemeralPublic = commitUnsigned.ackEphemeralPublic,
                        candidateKeyId = commitUnsigned.candidateKeyId,
                        timestampSec = commitUnsigned.timestampSec,
                        signature = signingKey.signRotation(rotateCommitPayload(commitUnsigned)),
                    )
                yield()
                publishRotationControl(
                    remote = sender,
                    using = matched,
                    control = E2eRotationControl(commit = commit),
                )
                return true
            }

            control.commit != null -> {
                val commit = control.commit
                if (!isFresh(commit.timestampSec, now, maxSkew)) return true
                if (commit.to != localPrincipalId || commit.from != sender) return true
                yield()
                if (!verifyRotation(sender, rotateCommitPayload(commit.unsigned()), commit.signature))
                    return true
                yield()

                val completed =
                    rotationLock.withLock {
                        inboundCompletedByRemote[sender]
                    }
                // A commit for a rotation already completed here: just send the confirm again.
                if (
                    completed != null &&
                    completed.oldKeyId == commit.oldKeyId &&
                    completed.nonce == commit.nonce &&
                    completed.candidateKeyId == commit.candidateKeyId
                ) {
                    // The resend path does not install the key again; it only re-signs a confirm
                    // with the current time.
                    val signingKey = rotationConfig.signingKey ?: return true
                    val confirmUnsigned =
                        E2eRotateConfirmUnsigned(
                            from = localPrincipalId,
                            to = sender,
                            oldKeyId = commit.oldKeyId,
                            nonce = commit.nonce,
                            candidateKeyId = commit.candidateKeyId,
                            timestampSec = now,
                        )
                    val confirm =
                        E2eRotateConfirm(
                            from = confirmUnsigned.from,
                            to = confirmUnsigned.to,
                            oldKeyId = confirmUnsigned.oldKeyId,
                            nonce = confirmUnsigned.nonce,
                            candidateKeyId = confirmUnsigned.candidateKeyId,
                            timestampSec = confirmUnsigned.timestampSec,
                            signature = signingKey.signRotation(rotateConfirmPayload(confirmUnsigned)),
                        )
                    yield()
                    publishRotationControl(
                        remote = sender,
                        using = matched,
                        control = E2eRotationControl(confirm = confirm),
                    )
                    return true
                }

                val pending =
                    rotationLock.withLock {
                        inboundPendingByRemote[sender]
                    } ?: return true
                // All three fields must match the stored init. A mismatch leaves the pending entry
                // in place for a correct commit.
                if (pending.oldKeyId != commit.oldKeyId) return true
                if (pending.nonce != commit.nonce) return true
                if (pending.candidateKeyId != commit.candidateKeyId) return true
                val candidate = pending.candidateKey
                // The old key stays retained until now + oldKeyRetainSec, e.g. now = 1000 with 300
                // gives 1300, so messages still sealed with it can be read.
                lifecycle.installNegotiatedSessionKey(
                    remote = sender,
                    key = candidate,
                    activatedAtSec = now,
                    retainUntilSec = now + rotationConfig.oldKeyRetainSec,
                )
                // Pending becomes completed only after installation, so a repeated commit reaches
                // the resend branch above rather than the missing-pending exit.
                rotationLock.withLock {
                    inboundPendingByRemote.remove(sender)
                    inboundCompletedByRemote[sender] =
                        CompletedInboundRotation(
                            oldKeyId = commit.oldKeyId,
                            nonce = commit.nonce,
                            candidateKeyId = commit.candidateKeyId,
                            timestampSec = now,
                        )
                }

                val signingKey = rotationConfig.signingKey ?: return true
                val confirmUnsigned =
                    E2eRotateConfirmUnsigned(
                        from = localPrincipalId,
                        to = sender,
                        oldKeyId = commit.oldKeyId,
                        nonce = commit.nonce,
                        candidateKeyId = commit.candidateKeyId,
                        timestampSec = now,
                    )
                val confirm =
                    E2eRotateConfirm(
                        from = confirmUnsigned.from,
                        to = confirmUnsigned.to,
                        oldKeyId = confirmUnsigned.oldKeyId,
                        nonce = confirmUnsigned.nonce,
                        candidateKeyId = confirmUnsigned.candidateKeyId,
                        timestampSec = confirmUnsigned.timestampSec,
                        signature = signingKey.signRotation(rotateConfirmPayload(confirmUnsigned)),
                    )
                yield()
                publishRotationControl(
                    remote = sender,
                    using = matched,
                    control = E2eRotationControl(confirm = confirm),
                )
                return true
            }

            control.confirm != null -> {
                val confirm = control.confirm
                if (!isFresh(confirm.timestampSec, now, maxSkew)) return true
                if (confirm.to != localPrincipalId || confirm.from != sender) return true
                yield()
                if (!verifyRotation(sender, rotateConfirmPayload(confirm.unsigned()), confirm.signature))
                    return true
                yield()

                val state =
                    rotationLock.withLock {
                        rotationStateByRemote[sender]
                    } ?: return true
                if (
                    state.oldKeyId != confirm.oldKeyId ||
                    state.initNonce != confirm.nonce
                ) return true
                // candidateKey is set only after a matching ack. A confirm that arrives before
                // then is ignored.
                val candidate = state.candidateKey ?: return true
                if (confirm.candidateKeyId != state.candidateKeyId) return true

                // Outbound state is removed after installing. A repeated confirm then finds no
                // state and returns true without installing again.
                lifecycle.installNegotiatedSessionKey(
                    remote = sender,
                    key = candidate,
                    activatedAtSec = now,
                    retainUntilSec = now + rotationConfig.oldKeyRetainSec,
                )
                rotationLock.withLock {
                    rotationStateByRemote.remove(sender)
                }
                return true
            }

            else -> return true
        }
    }
}
