/*
 * Keeps typed values for one owner in remote slots named by namespace and name, and stores each
 * value as an encrypted, signed blob plus a signed head that points at the latest blob. Every
 * write reads the slot's current head, uses its seq plus one, and sends the expected head hash.
 * Only stale-head or seq-conflict rejections are retried, up to MAX_MUTATION_RETRIES more times.
 * Saves, deletes, updates and transaction flushes run under a Mutex taken from a companion map
 * keyed by owner and vault, so instances for the same pair do not interleave their writes. Loads
 * take no lock. Transaction buffers reads and writes in memory and sends them only in flush.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.KSerializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason
import net.sylerio.zetr.bus.protocol.SelfStoredHead
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.computeSelfStoreSlotId
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.bus.protocol.selfStoredHeadHash
import net.sylerio.zetr.trace.ZetrTrace

/**
 * serviceResponseSignerId is handed to the client as expectedSignerId; callers that omit it get
 * the fixed default built here.
 */
class PersonalSelfStore(
    session: ClientSession,
    private val ownerPrincipalId: PrincipalId,
    private val ownerSigningKey: SigningSecretKey,
    vaultId: BinaryData,
    serviceResponseSignerId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-selfstore"))
) {
    /**
     * Holds the first 8 hex characters of the owner id, which go into every trace line so owners
     * can be told apart without logging the full id.
     */
    private val traceOwner: String = ownerPrincipalId.value.toHex().take(8)
    private val client = SelfStoreClient(
        clientSession = session,
        expectedSignerId = serviceResponseSignerId,
        config = RpcClientConfig(SELF_STORE_RPC_TIMEOUT),
    )

    /**
     * Derived once from the vault id and the owner's signing key, then reused by every encrypt and
     * decrypt call in this instance.
     */
    private val masterKey = SelfStoreCipher.masterKey(vaultId, ownerSigningKey)
    /**
     * All instances with the same owner and vault produce the same key, so they share one Mutex
     * from operationLocks.
     */
    private val lockKey = ownerPrincipalId.value.toHex() + ":" + vaultId.toHex()

    /**
     * Runs without the lock, so it can overlap a save and returns whichever head the server
     * reports at that moment.
     */
    suspend fun <T> load(namespace: String, name: String, serializer: KSerializer<T>): T? =
        loadUnlocked(namespace, name, serializer)

    suspend fun <T> save(namespace: String, name: String, value: T, serializer: KSerializer<T>) =
        withExclusive { saveUnlocked(namespace, name, value, serializer) }

    suspend fun delete(namespace: String, name: String) =
        withExclusive { deleteUnlocked(namespace, name) }

    /**
     * The read, the transform and the write all happen in one hold of the lock. A null from
     * transform deletes the slot, and the returned value is what transform produced.
     */
    suspend fun <T> update(namespace: String, name: String, serializer: KSerializer<T>, transform: (T?) -> T?): T? =
        withExclusive {
            val current = loadUnlocked(namespace, name, serializer)
            val updated = transform(current)
            if (updated == null) {
                deleteUnlocked(namespace, name)
            } else {
                saveUnlocked(namespace, name, updated, serializer)
            }
            updated
        }

    /**
     * The block runs without the lock and makes no remote writes. Only flush is exclusive. If
     * flush throws, the block's result is discarded and the error propagates.
     */
    suspend fun <T> transaction(block: suspend Transaction.() -> T): T {
        val tx = Transaction(this)
        val result = block(tx)
        withExclusive { tx.flush() }
        return result
    }

    class Transaction internal constructor(
        private val store: PersonalSelfStore
    ) {
        /**
         * Caches values already read or written. MissingValue records a known-absent slot, so a
         * second load neither refetches it nor confuses it with a slot that was never read.
         */
        private val readCache = mutableMapOf<TransactionSlotKey, Any?>()
        /**
         * Holds the heads seen at load time, which become the expected heads for the first
         * putMulti attempt. A slot saved without a prior load has no entry, so its first attempt
         * uses seq 1 and no expected head hash.
         */
        private val headCache = mutableMapOf<TransactionSlotKey, SelfStoredHead?>()
        /**
         * Insertion-ordered, so puts are built in the order slots were first saved. Saving the
         * same slot again replaces the value but keeps its position.
         */
        private val pendingWrites = linkedMapOf<TransactionSlotKey, PendingWrite>()
        /**
         * save removes a key from this set and delete removes it from pendingWrites, so a key is
         * never pending both ways at once.
         */
        private val pendingDeletes = linkedSetOf<TransactionSlotKey>()

        suspend fun <T> load(namespace: String, name: String, serializer: KSerializer<T>): T? {
            val key = TransactionSlotKey(namespace, name)
            // Tests the key rather than the value, because a saved null is cached as plain null
            // and still counts as a hit.
            if (key in readCache) {
                val cached = readCache[key]
                @Suppress("UNCHECKED_CAST")
                return when (cached) {
                    MissingValue -> null
                    else -> cached as T?
                }
            }

            val loaded = store.loadUnlockedFull(namespace, name, serializer)
            val value = loaded.first
            headCache[key] = loaded.second
            // Stores MissingValue for an absent slot, so a repeat load inside the transaction
            // stays local.
            readCache[key] = value ?: MissingValue
            return value
        }

        fun save(namespace: String, name: String, value: Any?, serializer: KSerializer<*>) {
            val key = TransactionSlotKey(namespace, name)
            pendingDeletes.remove(key)
            pendingWrites[key] = PendingWrite(value, serializer)
            // Later loads in the same transaction see this pending value without a remote call.
            readCache[key] = value
        }

        fun delete(namespace: String, name: String) {
            val key = TransactionSlotKey(namespace, name)
            pendingWrites.remove(key)
            pendingDeletes += key
            readCache[key] = MissingValue
            // deleteUnlocked fetches its own head, so the cached one is dropped. A later save of
            // the same slot then starts with no expected head.
            headCache.remove(key)
        }

        /**
         * Deletes run first, each with its own retries, and then all writes go in one putMulti.
         * Deletes already applied stay applied even if putMulti later fails.
         */
        internal suspend fun flush() {
            for (key in pendingDeletes) {
                store.deleteUnlocked(key.namespace, key.name)
            }
            if (pendingWrites.isEmpty()) return
            store.putMultiUnlocked(pendingWrites, headCache)
        }

        /**
         * The serializer is kept star-projected and cast back when the write is packed.
         */
        class PendingWrite(val value: Any?, val serializer: KSerializer<*>)
    }

    private data class TransactionSlotKey(val namespace: String, val name: String)

    // Marks a slot known to be absent in a transaction's read cache.
    private object MissingValue

    /**
     * kotlinx Mutex is not reentrant, so calling save, delete, update or transaction from inside
     * the block would suspend forever. A failure is traced and then rethrown unchanged.
     */
    suspend fun <T> withExclusive(block: suspend () -> T): T {
        val mutex = operationMutex()
        return mutex.withLock {
            try {
                block()
            } catch (t: Throwable) {
                traceSelfStore("exclusive failed error=${t.message}")
                throw t
            }
        }
    }

    suspend fun close() {
        client.close()
    }

    /**
     * The guard serializes access to the shared map. Entries are never removed, so one Mutex stays
     * for each distinct owner and vault pair.
     */
    private suspend fun operationMutex(): Mutex =
        operationLocksGuard.withLock {
            operationLocks.getOrPut(lockKey) { Mutex() }
        }

    private suspend fun <T> loadUnlockedFull(
        namespace: String,
        name: String,
        serializer: KSerializer<T>
    ): Pair<T?, SelfStoredHead?> {
        val slotId = computeSelfStoreSlotId(ownerPrincipalId, namespace, name)
        // Makes up to 4 attempts. It retries only when the head names a blob that getBlob cannot
        // return. This can happen because a save prunes the previous blob, so a reader holding the
        // old head may find that blob gone.
        repeat(MAX_READ_CONSISTENCY_RETRIES + 1) { attempt ->
            traceSelfStore("load start slot=$namespace/$name attempt=$attempt")
            // A slot that has no head yet gives null for both the value and the head.
            val head = client.getHead(ownerPrincipalId.value, slotId) ?: return null to null
            if (head.state == SelfStoredHeadState.DELETED) {
                return null to head
            }
            val latestBlobHash = head.latestBlobHash ?: return null to head
            var blob = client.getBlob(ownerPrincipalId.value, latestBlobHash)
            if (blob == null) {
                traceSelfStore("load retry slot=$namespace/$name attempt=$attempt reason=missing-blob")
                // On the last attempt the method returns null with the head instead of throwing.
                if (attempt >= MAX_READ_CONSISTENCY_RETRIES) return null to head
                return@repeat
            }
            // The yields between the heavy crypto and codec steps let other coroutines run.
            // Decryption uses the blob's own seq together with the slot id.
            yield()
            val plaintext = SelfStoreCipher.decrypt(masterKey, slotId, blob.seq, blob.nonce, blob.ciphertext)
            yield()
            val decoded = WireCodec.unpack(serializer, plaintext)
            yield()
            traceSelfStore("load ok slot=$namespace/$name attempt=$attempt seq=${blob.seq}")
            return decoded to head
        }
        return null to null
    }

    private suspend fun <T> loadUnlocked(namespace: String, name: String, serializer: KSerializer<T>): T? =
        loadUnlockedFull(namespace, name, serializer).first


    private suspend fun <T> saveUnlocked(namespace: String, name: String, value: T, serializer: KSerializer<T>) {
        val slotId = computeSelfStoreSlotId(ownerPrincipalId, namespace, name)
        repeat(MAX_MUTATION_RETRIES + 1) { attempt ->
            traceSelfStore("save start slot=$namespace/$name attempt=$attempt")
            // The head is fetched again on each attempt, so a retry builds on the newest seq.
            val currentHead = client.getHead(ownerPrincipalId.value, slotId)
            val now = Clock.System.now().toEpochMilliseconds()
            // For example, a head at seq 7 gives seq 8, and no head gives seq 1. A delete writes a
            // tombstone at seq+1, so after a delete at 8 the next save uses 9.
            val seq = (currentHead?.latestSeq ?: 0L) + 1L
            yield()
            val plaintext = WireCodec.pack(serializer, value)
            yield()
            val encrypted = SelfStoreCipher.encrypt(masterKey, slotId, seq, plaintext)
            yield()
            // The blob records the previous blob hash, which links it to the version it replaces.
            val blob = SelfStoreCrypto.signBlob(
                ownerSigningKey = ownerSigningKey,
                slotId = slotId,
                seq = seq,
                createdAtMs = now,
                nonce = encrypted.first,
                ciphertext = encrypted.second,
                prevBlobHash = currentHead?.latestBlobHash
            )
            yield()
            val blobHash = selfStoredBlobHash(blob)
            yield()
            val head = SelfStoreCrypto.signHead(
                ownerSigningKey = ownerSigningKey,
                slotId = slotId,
                latestSeq = seq,
                latestBlobHash = blobHash,
                updatedAtMs = now,
                state = SelfStoredHeadState.ACTIVE
            )
            yield()
            val ack = try {
                // This is a compare-and-swap on the head read during this attempt, with a null
                // expected hash for a new slot. The replaced blob is named for pruning.
                client.put(
                    expectedHeadHash = currentHead?.let { selfStoredHeadHash(it) },
                    newBlob = blob,
                    newHead = head,
                    pruneBlobHashes = listOfNotNull(currentHead?.latestBlobHash)
                )
            } catch (t: Throwable) {
                // After a transport error the head is read again. If it shows this blob at this
                // seq or later, the put landed and the error is ignored. Otherwise the error is
                // rethrown without a retry.
                if (confirmHeadAdvanced(slotId, head, blobHash)) {
                    traceSelfStore("save confirmed-after-error slot=$namespace/$name attempt=$attempt seq=$seq")
                    return
                }
                throw t
            }
            if (ack.accepted) {
                traceSelfStore("save ok slot=$namespace/$name attempt=$attempt seq=$seq")
                return
            }
            // Any other reason, or a null reason, fails at once. With 3 retries, the fourth
            // rejection is final.
            val retryable = ack.reason == SelfStoreMutationFailureReason.STALE_HEAD ||
                ack.reason == SelfStoreMutationFailureReason.SEQ_CONFLICT
            traceSelfStore("save rejected slot=$namespace/$name attempt=$attempt reason=${ack.reason}")
            if (!retryable || attempt >= MAX_MUTATION_RETRIES) {
                error("self-store save rejected: ${ack.reason ?: "unknown"}")
            }
        }
    }

    private suspend fun putMultiUnlocked(
        pendingWrites: LinkedHashMap<TransactionSlotKey, Transaction.PendingWrite>,
        initialHeads: Map<TransactionSlotKey, SelfStoredHead?>
    ) {
        // The first attempt starts from the transaction's cached heads rather than fresh ones. A
        // stale cache leads to a rejection and then a refresh.
        var attemptHeads = initialHeads.toMutableMap()
        repeat(MAX_MUTATION_RETRIES + 1) { attempt ->
            traceSelfStore("put-multi start slots=${pendingWrites.size} attempt=$attempt")
            val now = Clock.System.now().toEpochMilliseconds()
            // The whole batch is rebuilt on each attempt, and every entry shares one timestamp.
            val puts = buildList {
                for ((key, pending) in pendingWrites) {
                    val slotId = computeSelfStoreSlotId(ownerPrincipalId, key.namespace, key.name)
                    val currentHead = attemptHeads[key]
                    val seq = (currentHead?.latestSeq ?: 0L) + 1L

                    yield()
                    @Suppress("UNCHECKED_CAST")
                    val plaintext = WireCodec.pack(pending.serializer as KSerializer<Any?>, pending.value)
                    yield()
                    val encrypted = SelfStoreCipher.encrypt(masterKey, slotId, seq, plaintext)
                    yield()

                    val blob = SelfStoreCrypto.signBlob(
                        ownerSigningKey = ownerSigningKey,
                        slotId = slotId,
                        seq = seq,
                        createdAtMs = now,
                        nonce = encrypted.first,
                        ciphertext = encrypted.second,
                        prevBlobHash = currentHead?.latestBlobHash
                    )
                    yield()

                    val blobHash = selfStoredBlobHash(blob)
                    yield()

                    val head = SelfStoreCrypto.signHead(
                        ownerSigningKey = ownerSigningKey,
                        slotId = slotId,
                        latestSeq = seq,
                        latestBlobHash = blobHash,
                        updatedAtMs = now,
                        state = SelfStoredHeadState.ACTIVE
                    )
                    yield()

                    add(SelfStorePutRequest(
                        expectedHeadHash = currentHead?.let { selfStoredHeadHash(it) },
                        blob = blob,
                        head = head,
                        replaceBlobHashes = listOfNotNull(currentHead?.latestBlobHash)
                    ))
                }
            }

            // No error is caught and no confirmation read is made here, so a transport failure
            // passes straight out of flush.
            val ack = client.putMulti(puts)
            if (ack.accepted) {
                traceSelfStore("put-multi ok slots=${pendingWrites.size} attempt=$attempt")
                return
            }

            val retryable = ack.reason == SelfStoreMutationFailureReason.STALE_HEAD ||
                ack.reason == SelfStoreMutationFailureReason.SEQ_CONFLICT
            traceSelfStore("put-multi rejected slots=${pendingWrites.size} attempt=$attempt reason=${ack.reason}")
            if (!retryable || attempt >= MAX_MUTATION_RETRIES) {
                error("self-store put-multi rejected: ${ack.reason ?: "unknown"}")
            }

            // Refresh heads for next attempt
            attemptHeads = pendingWrites.keys.associateWithTo(mutableMapOf()) { key ->
                client.getHead(ownerPrincipalId.value, computeSelfStoreSlotId(ownerPrincipalId, key.namespace, key.name))
            }
        }
    }


    private suspend fun deleteUnlocked(namespace: String, name: String) {
        val slotId = computeSelfStoreSlotId(ownerPrincipalId, namespace, name)
        repeat(MAX_MUTATION_RETRIES + 1) { attempt ->
            traceSelfStore("delete start slot=$namespace/$name attempt=$attempt")
            // A slot with no head needs nothing done. A slot that is already deleted still has a
            // head, so it gets another tombstone one seq higher.
            val currentHead = client.getHead(ownerPrincipalId.value, slotId) ?: return
            val now = Clock.System.now().toEpochMilliseconds()
            yield()
            // The tombstone moves the seq forward by one and clears the blob hash.
            val deletedHead = SelfStoreCrypto.signHead(
                ownerSigningKey = ownerSigningKey,
                slotId = slotId,
                latestSeq = currentHead.latestSeq + 1L,
                latestBlobHash = null,
                updatedAtMs = now,
                state = SelfStoredHeadState.DELETED
            )
            yield()
            val ack = try {
                client.delete(
                    tombstoneHead = deletedHead,
                    expectedHeadHash = selfStoredHeadHash(currentHead),
                    pruneBlobHashes = listOfNotNull(currentHead.latestBlobHash)
                )
            } catch (t: Throwable) {
                if (confirmDeleted(slotId, deletedHead)) {
                    traceSelfStore("delete confirmed-after-error slot=$namespace/$name attempt=$attempt")
                    return
                }
                throw t
            }
            if (ack.accepted) {
                traceSelfStore("delete ok slot=$namespace/$name attempt=$attempt")
                return
            }
            val retryable = ack.reason == SelfStoreMutationFailureReason.STALE_HEAD ||
                ack.reason == SelfStoreMutationFailureReason.SEQ_CONFLICT
            traceSelfStore("delete rejected slot=$namespace/$name attempt=$attempt reason=${ack.reason}")
            if (!retryable || attempt >= MAX_MUTATION_RETRIES) {
                error("self-store delete rejected: ${ack.reason ?: "unknown"}")
            }
        }
    }

    // Checks whether a put that ended with an error was nevertheless applied.
    private suspend fun confirmHeadAdvanced(
        slotId: BinaryData,
        expectedHead: SelfStoredHead,
        expectedBlobHash: BinaryData
    ): Boolean {
        // Any failure while reading counts as not confirmed, and the caller then rethrows the
        // original error. Matching the blob hash means a later write by someone else does not
        // count.
        val current = runCatching { client.getHead(ownerPrincipalId.value, slotId) }.getOrNull() ?: return false
        return current.state == SelfStoredHeadState.ACTIVE &&
            current.latestSeq >= expectedHead.latestSeq &&
            current.latestBlobHash == expectedBlobHash
    }

    // Checks whether a delete that ended with an error was nevertheless applied.
    private suspend fun confirmDeleted(
        slotId: BinaryData,
        expectedHead: SelfStoredHead
    ): Boolean {
        val current = runCatching { client.getHead(ownerPrincipalId.value, slotId) }.getOrNull() ?: return false
        // A tombstone at this seq or any later one counts as confirmation.
        return current.state == SelfStoredHeadState.DELETED &&
            current.latestSeq >= expectedHead.latestSeq &&
            current.latestBlobHash == null
    }

    companion object {
        /**
         * This per-call timeout is passed to the client config.
         */
        private val SELF_STORE_RPC_TIMEOUT = 12.toDuration(DurationUnit.SECONDS)
        /**
         * Three retries give four attempts in all, and this limit is shared by saves, deletes and
         * putMulti.
         */
        private const val MAX_MUTATION_RETRIES = 3
        private const val MAX_READ_CONSISTENCY_RETRIES = 3
        private val operationLocksGuard = Mutex()
        /**
         * Maps each lock key to its Mutex, shared by all instances and only changed while
         * operationLocksGuard is held.
         */
        private val operationLocks = mutableMapOf<String, Mutex>()
    }

    private fun traceSelfStore(message: String) {
        ZetrTrace.log("self-store", "owner=$traceOwner $message")
    }
}
