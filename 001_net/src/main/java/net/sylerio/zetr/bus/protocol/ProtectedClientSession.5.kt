package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.DecryptingSecretKey

public class ProtectedClientSession(
    private val localPrincipalId: PrincipalId,
    private val sessionResolver: E2eSessionKeyLifecycleResolver? = null,
    private val rotationConfig: E2eSessionRotationConfig = E2eSessionRotationConfig(),
) : ClientSession {
    /**
     * Guards rotationStateByRemote, since a LinkedHashMap is not safe for concurrent access.
     */
    private val rotationLock = Mutex()
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()

    // Starts or retries a key rotation with the remote once the active session key is old enough.
    // Before the hard age limit only the side with the lower principal id initiates.
    private suspend fun maybeInitiateRotation(remote: PrincipalId) {
        if (!rotationConfig.enabled) return
        val resolver = sessionResolver ?: return
        val active = resolver.getActiveSessionKey(remote) ?: return
        val now = nowSec()
        cleanupStaleRotationState(now)
        // Example: a key generated at 1000 with now at 4700 gives an age of 3700 seconds.
        val age = now - active.generatedAtSec

        if (age < rotationConfig.maxKeyAgeSec) return
        val localIsLower = localPrincipalId < remote
        if (!localIsLower && age < rotationConfig.hardMaxKeyAgeSec) return

        val signingKey = rotationConfig.signingKey ?: return

        // The decision and map update happen under the lock, but signing and publishing happen
        // after it is released, so a slow publish never holds the mutex.
        val action: RotationSendAction = rotationLock.withLock {
            val existing = rotationStateByRemote[remote]
            // A new round starts when there is no state for this remote or when the active key has
            // changed since the state was recorded. Any state left from an older key is replaced.
            return@withLock if (existing == null || existing.oldKeyId != active.keyId) {
                val eph = DecryptingSecretKey.generateKeys().secretKey
                // Each round gets a fresh ephemeral key and a 16-byte random nonce.
                val nonce = BinaryData.random(16)
                val state = OutboundRotationState(
                    oldKeyId = active.keyId,
                    initNonce = nonce,
                    initSecret = eph,
                    initPublic = BinaryData.of(eph.publicKey.keyBytes),
                    startedAtSec = now,
                    lastSentAtSec = now,
                    retries = 0,
                    phase = RotationPhase.WAITING_FOR_ACK,
                )
                rotationStateByRemote[remote] = state
                RotationSendAction.SendInit(state)
            } else {
                // The round is abandoned after maxRetries resends or once negotiationTimeoutSec
                // has passed since it started, whichever comes first.
                if (existing.retries >= rotationConfig.maxRetries ||
                    now - existing.startedAtSec >= rotationConfig.negotiationTimeoutSec
                ) {
                    rotationStateByRemote.remove(remote)
                    // Start a fresh round only when prior state expired.
                    val eph = DecryptingSecretKey.generateKeys().secretKey
                    val nonce = BinaryData.random(16)
                    val state = OutboundRotationState(
                        oldKeyId = active.keyId,
                        initNonce = nonce,
                        initSecret = eph,
                        initPublic = BinaryData.of(eph.publicKey.keyBytes),
                        startedAtSec = now,
                        lastSentAtSec = now,
                        retries = 0,
                        phase = RotationPhase.WAITING_FOR_ACK,
                    )
                    rotationStateByRemote[remote] = state
                    RotationSendAction.SendInit(state)
                } else {
                    // Resends are throttled to one per retryIntervalSec, and each resend
                    // increments the retry counter that the limit above checks.
                    val retryDue = now - existing.lastSentAtSec >= rotationConfig.retryIntervalSec
                    if (!retryDue) {
                        RotationSendAction.None
                    } else {
                        val updated = existing.copy(
                            lastSentAtSec = now,
                            retries = existing.retries + 1,
                        )
                        rotationStateByRemote[remote] = updated
                        // The resent message matches the phase: init while waiting for an ack,
                        // commit once the ack has been recorded.
                        when (updated.phase) {
                            RotationPhase.WAITING_FOR_ACK -> RotationSendAction.SendInit(updated)
                            RotationPhase.WAITING_FOR_CONFIRM -> RotationSendAction.SendCommit(updated)
                        }
                    }
                }
            }
        }

        when (action) {
            RotationSendAction.None -> return

            is RotationSendAction.SendInit -> {
                val unsigned = E2eRotateInitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    nonce = action.state.initNonce,
                    timestampSec = now,
                )
                // The signature covers exactly the unsigned fields copied here, so the signed
                // message must carry the same values.
                val signed = E2eRotateInit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    nonce = unsigned.nonce,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signingKey, rotateInitPayload(unsigned)),
                )
                val control = E2eRotationControl(init = signed)
                publishRotationControl(remote, active, control)
            }

            is RotationSendAction.SendCommit -> {
                // A commit needs the ack key and candidate id. If either is missing, nothing is
                // sent, even though the retry was already counted.
                val ackPublic = action.state.ackPublic ?: return
                val candidateKeyId = action.state.candidateKeyId ?: return
                val unsigned = E2eRotateCommitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    ackEphemeralPublic = ackPublic,
                    nonce = action.state.initNonce,
                    candidateKeyId = candidateKeyId,
                    timestampSec = now,
                )
                val signed = E2eRotateCommit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    ackEphemeralPublic = unsigned.ackEphemeralPublic,
                    nonce = unsigned.nonce,
                    candidateKeyId = unsigned.candidateKeyId,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signingKey, rotateCommitPayload(unsigned)),
                )
                val control = E2eRotationControl(commit = signed)
                publishRotationControl(remote, active, control)
            }
        }
    }
}
