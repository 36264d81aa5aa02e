/*
 * Wraps a client session in end-to-end protection backed by prekeys kept in a vault, and derives
 * the shared keys for prekey Diffie-Hellman exchanges. The open function builds a vault-backed
 * prekey store, a rotation service and a resolver, then restores cached sessions. It wraps the
 * session in a protected layer, and optionally a reliable outbound queue, and ties rotation
 * shutdown to the returned session's close. Both derivation overloads run libsodium scalar
 * multiplication and pass the raw result through a hash that binds the ephemeral key and prekey
 * id, keeping the first 32 bytes.
 */
package net.sylerio.zetr.rpc

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.EncryptingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.E2eProtectionConfig
import net.sylerio.zetr.bus.protocol.E2eSessionRotationConfig
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.ProtectedClientSession
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Returns true only when the bundle names the given owner, passes signature verification and is
 * not expired; allowExpiredForDecryptWindow skips only the expiry test.
 */
fun E2ePrekeyBundle.isUsableFor(
    owner: PrincipalId,
    allowExpiredForDecryptWindow: Boolean,
): Boolean {
    if (ownerPrincipalId != owner) return false
    if (!E2ePrekeyCrypto.verifyBundle(this)) return false
    val now = Clock.System.now().toEpochMilliseconds()
    // A null expiresAtMs never expires, and the comparison is strict, so a bundle expiring at
    // exactly the current millisecond still passes.
    if (!allowExpiredForDecryptWindow && expiresAtMs != null && expiresAtMs < now) return false
    return true
}

/**
 * Derives a 32-byte key from the raw DH output, bound to both the sender's ephemeral key
 * and the recipient's prekey id.
 */
private fun kdfPrekeyDh(
    rawShared: BinaryData,
    senderEphemeralPublic: BinaryData,
    recipientPrekeyId: BinaryData,
): BinaryData = WireCodec.hash(
    BinaryData.of(
        BinaryData.fromUtf8("zetr:e2e:prekey-dh:v1").toByteArray() +
            rawShared.toByteArray() +
            senderEphemeralPublic.toByteArray() +
            recipientPrekeyId.toByteArray()
    )
).take(32)

/**
 * Copies the first min(size, length) bytes, so a 64-byte hash with size 32 keeps 32 bytes and a
 * 20-byte input comes back whole.
 */
private fun BinaryData.take(size: Int): BinaryData =
    BinaryData.of(toByteArray().copyOfRange(0, minOf(size, this.size)))

suspend fun ClientSession.openProtectedSessionWithVaultBackedPrekeys(
    e2eClient: E2eClient,
    vaultClient: VaultClient,
    storeConfig: E2eVaultStoreConfig,
    runtime: E2eProtectedSessionRuntimeConfig,
): ClientSession {
    val store = VaultBackedE2eSignedPrekeyStore(vaultClient, storeConfig)
    val rotationService = E2ePrekeyRotationService(
        ownerSigningKey = storeConfig.ownerSigningKey,
        routingPrincipalId = PrincipalId(clientId),
        directory = E2eClientDirectoryGateway(e2eClient),
        store = store,
        config = runtime.rotationConfig,
    )
    // A failed initial rotation is ignored unless failOnInitialRotationError is set, in which case
    // the exception propagates and no session is returned.
    if (runtime.rotateOnOpen) {
        runCatching { rotationService.rotateOnce() }
            .onFailure { if (runtime.failOnInitialRotationError) throw it }
    }
    // Only a scope created here is cancelled on close; a caller-supplied rotationScope remains
    // under the caller's control.
    val ownsRotationScope = runtime.startRotationLoop && runtime.rotationScope == null
    val rotationScope = if (runtime.startRotationLoop) {
        runtime.rotationScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    } else {
        null
    }
    // Prekey rotation on missing local prekeys is only allowed once the session is fully set up.
    var localPrekeyCallbacksEnabled = false
    // The lambda reads the flag each time it runs, so prekey-consumption callbacks do nothing
    // until the protected session is built; rotation failures inside it are discarded.
    val resolver = RpcPrekeyE2eResolver(
        client = e2eClient,
        signedPrekeyStore = store,
        onLocalPrekeyConsumed = {
            if (localPrekeyCallbacksEnabled) runCatching { rotationService.rotateOnce() }
            Unit
        },
        sessionCacheTtlSec = runtime.sessionCacheTtlSec,
        handshakeScope = rotationScope,
    )
    val keyPersistScope = rotationScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    runCatching {
        // With a timeout set, a slow vault read throws a timeout exception that runCatching
        // absorbs, so the session opens with no restored sessions and one trace entry.
        val restoredSessions = runtime.initialVaultRestoreTimeout.let { timeout ->
            if (timeout != null) {
                withTimeout(timeout) { store.getRestoredSessionsByRemote() }
            } else {
                store.getRestoredSessionsByRemote()
            }
        }
        resolver.restoreSessionsByRemote(restoredSessions)
    }.onFailure { error ->
        ZetrTrace.log(
            "e2e-protected",
            "initial-vault-restore skipped error=${error.message ?: error::class.simpleName}",
        )
    }
    // Each key snapshot is saved asynchronously and save failures are dropped, so the vault can
    // fall behind the in-memory sessions.
    resolver.onSessionKeyUpdated = { snapshot ->
        keyPersistScope.launch { runCatching { store.saveSessionsByRemote(snapshot) } }
    }
    val protected = ProtectedClientSession(
        delegate = this,
        keyResolver = resolver,
        config = E2eProtectionConfig(
            sessionRotation = E2eSessionRotationConfig(
                enabled = false,
                signingKey = storeConfig.ownerSigningKey,
            ),
        ),
    )
    localPrekeyCallbacksEnabled = true
    val maybeReliable = if (runtime.reliableOutboundQueue.enabled) {
        ReliableE2eClientSession(
            delegate = protected,
            queueStore = store,
            config = runtime.reliableOutboundQueue,
        )
    } else {
        protected
    }
    // Without a rotation scope there is no loop to stop, so the session is returned without a
    // lifecycle wrapper.
    val scope = rotationScope ?: return maybeReliable
    rotationService.start(scope)
    return LifecycleManagedClientSession(maybeReliable) {
        rotationService.stop()
        if (ownsRotationScope) scope.cancel()
    }
}

/**
 * Integer division truncates, e.g. 1999 ms becomes 1 s.
 */
internal fun nowSec(): Long = Clock.System.now().toEpochMilliseconds() / 1000L

/**
 * This is the sender side, which multiplies its ephemeral secret by the recipient prekey public
 * key. The recipient overload multiplies the prekey secret by the sender's ephemeral public key,
 * and both feed the same hash inputs, so they reach the same key.
 */
internal fun deriveDhPrekeySharedKey(
    senderEphemeral: DecryptingSecretKey,
    recipientPrekeyPublic: EncryptingPublicKey,
    senderEphemeralPublic: BinaryData,
    recipientPrekeyId: BinaryData,
): BinaryData {
    val shared = ScalarMultiplication.scalarMultiplication(senderEphemeral.keyBytes, recipientPrekeyPublic.keyBytes)
    return kdfPrekeyDh(BinaryData.of(shared.asByteArray()), senderEphemeralPublic, recipientPrekeyId)
}

internal fun deriveDhPrekeySharedKey(
    recipientPrekeySecret: DecryptingSecretKey,
    senderEphemeralPublic: BinaryData,
    recipientPrekeyId: BinaryData,
): BinaryData {
    // asUByteArray reinterprets the same bytes as unsigned, without copying, for the libsodium
    // call.
    val senderPublicBytes = senderEphemeralPublic.toByteArray().asUByteArray()
    val shared = ScalarMultiplication.scalarMultiplication(recipientPrekeySecret.keyBytes, senderPublicBytes)
    return kdfPrekeyDh(BinaryData.of(shared.asByteArray()), senderEphemeralPublic, recipientPrekeyId)
}
