/*
 * Keeps the owner's signed prekey current. Each pass reads the owner's bundle from the directory.
 * If the bundle is missing, unusable or near expiry, the pass makes a key pair, stores the private
 * half, then signs and publishes the public half. Passes that are not rejected end by pruning old
 * private keys. start runs a pass at once and then every checkIntervalMs in a coroutine; stop
 * cancels it, and the job field allows one running loop at a time.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Clock
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.trace.ZetrTrace

class E2ePrekeyRotationService(
    private val ownerSigningKey: SigningSecretKey,
    private val routingPrincipalId: PrincipalId?,
    private val directory: E2ePrekeyDirectoryGateway,
    private val store: E2eSignedPrekeyStore,
    private val config: E2ePrekeyRotationConfig,
) {
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // Throws IllegalStateException if a job is already held, so two loops never run side by
        // side.
        check(job == null) { "rotation service already started" }
        trace("start")
        job = scope.launch {
            // Exceptions from a pass are discarded, so one failed directory or store call does not
            // end the loop.
            runCatching { rotateOnce() }
            while (isActive) {
                delay(config.checkIntervalMs)
                runCatching { rotateOnce() }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Clearing the field lets start be called again after stop.
        job = null
    }

    suspend fun rotateOnce(): Boolean {
        val startedAtMs = Clock.System.now().toEpochMilliseconds()
        val now = Clock.System.now().toEpochMilliseconds()
        val owner = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        trace("rotate-once start")
        val current = directory.get(owner, includeExpired = true).firstOrNull()
        // Example: with expiresAtMs 12 hours after now and the default 24-hour margin, the check
        // holds and a new key is made; a null expiry never triggers this condition.
        val mustRotate = current == null ||
                !current.isUsableFor(owner, false) ||
                (current.expiresAtMs?.let { it <= now + config.rotateBeforeExpiryMs } ?: false)
        trace("rotate-once state current=${current != null} mustRotate=$mustRotate expiresAtMs=${current?.expiresAtMs}")
        if (mustRotate) {
            val createdAtMs = now
            val expiresAtMs = now + config.keyTtlMs
            val prekeyId = BinaryData.random(16)
            val secret = DecryptingSecretKey.generateKeys().secretKey
            trace("rotate-once store-put start prekey=${prekeyId.toHex().take(8)}")
            // The private key is stored before the bundle is published, so the key is already on
            // hand once peers can see it.
            store.put(
                prekeyId = prekeyId,
                secretKey = secret,
                createdAtMs = createdAtMs,
                expiresAtMs = expiresAtMs,
            )
            trace("rotate-once store-put ok prekey=${prekeyId.toHex().take(8)}")

            val bundle = E2ePrekeyCrypto.signBundle(
                ownerSigningKey = ownerSigningKey,
                routingPrincipalId = routingPrincipalId,
                signedPrekeyId = prekeyId,
                signedPrekeyPublic = BinaryData.of(secret.publicKey.keyBytes),
                updatedAtMs = createdAtMs,
                expiresAtMs = expiresAtMs,
            )
            trace("rotate-once directory-put start prekey=${prekeyId.toHex().take(8)}")
            val result = directory.put(bundle)
            trace("rotate-once directory-put ok accepted=${result.accepted} reason=${result.reason}")
            // On rejection the pass returns false without pruning, and the newly stored private
            // key stays in the local store.
            if (!result.accepted) return false
        }

        pruneLocal(now)
        val tookMs = Clock.System.now().toEpochMilliseconds() - startedAtMs
        trace("rotate-once end mustRotate=$mustRotate tookMs=$tookMs")
        return mustRotate
    }

    private suspend fun pruneLocal(nowMs: Long) {
        val records = store.listRecords().sortedByDescending { it.createdAtMs }
        val retainedByWindow = records
            .filter { record ->
                record.isWithinDecryptRetention(
                    nowMs = nowMs,
                    retentionMs = config.privatePrekeyRetentionMs,
                )
            }
        // Kept keys are the keepRecentPrekeys newest by creation time plus every key within the
        // retention window; all other records are removed.
        val keepIds = records.take(config.keepRecentPrekeys).mapTo(mutableSetOf()) { it.prekeyId }
        for (record in retainedByWindow) keepIds += record.prekeyId
        records.filterNot { keepIds.contains(it.prekeyId) }.forEach { record ->
            store.remove(record.prekeyId)
        }
    }

    private val traceOwner = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes)).value.toHex().take(8)

    private fun trace(message: String) {
        ZetrTrace.log("e2e-rotation", "owner=$traceOwner $message")
    }
}

/**
 * A record without an expiry time is always kept; otherwise it stays usable for
 * decryption until the (non-negative) retention period after its expiry has passed.
 */
private fun E2eLocalPrekeyRecord.isWithinDecryptRetention(nowMs: Long, retentionMs: Long): Boolean {
    val expiresAt = expiresAtMs ?: return true
    // With the default 45-day retention, a key that expired 50 days ago fails this check, while
    // one that expired 40 days ago passes.
    return nowMs <= expiresAt + retentionMs.coerceAtLeast(0L)
}
