/*
 * Holds prekey secrets and their metadata, queued and quarantined outbound blocks, and a
 * sessions-by-remote snapshot in memory, and mirrors all of it as one sealed payload in a separate
 * vault. Every public call first runs ensureLoaded, which restores that payload once, and then
 * reads or changes the maps under the same mutex. Each change bumps seq and calls persistLocked,
 * which rebuilds the whole payload and backs it up under that seq. If the restore finds no
 * snapshot, cannot unpack it, or finds a different protection id, the store starts empty but is
 * marked loaded, so the next write persists only what is in memory.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * The primary constructor takes the snapshot API directly; outside callers use the VaultClient
 * constructor, which wraps the client in VaultClientE2eVaultSnapshotApi.
 */
class VaultBackedE2eSignedPrekeyStore private constructor(
    private val snapshotApi: E2eVaultSnapshotApi,
    private val config: E2eVaultStoreConfig,
) : E2eOutboundQueueStore, E2eSignedPrekeyStore {

    constructor(
        vaultClient: VaultClient,
        config: E2eVaultStoreConfig,
    ) : this(
        snapshotApi = VaultClientE2eVaultSnapshotApi(vaultClient),
        config = config,
    )

    /**
     * With two hex characters per byte, the login is "pk-" followed by the first 12 bytes of the
     * vault id; a 32-byte id gives 64 hex characters, of which 24 are kept.
     */
    private val prekeyLogin = "pk-" + config.vaultId.toHex().take(24)

    // Separate vault id for the prekey vault: the main vault id with the top bit of the first byte flipped.
    private val prekeyVaultId: BinaryData = run {
        val sourceBytes = config.vaultId.toByteArray()
        // An empty vault id yields an empty array, with no byte flipped.
        val mutated = ByteArray(sourceBytes.size) { index ->
            if (index == 0) (sourceBytes[index].toInt() xor 0x80).toByte() else sourceBytes[index]
        }
        BinaryData.of(mutated)
    }
    /**
     * Guards every mutable field below. The kotlinx Mutex is not reentrant, so each method calls
     * ensureLoaded before taking the lock, and persistLocked runs only while its caller holds it.
     */
    private val lock = Mutex()

    /**
     * Read without the lock for the fast path, then checked again inside the lock.
     */
    private var loaded = false
    /**
     * Starts at 1 and is replaced by the restored seq. Each write increments it before persisting,
     * so the first backup of a store with no restored payload uses seq 2.
     */
    private var seq = 1L
    /**
     * byId and metadataById share keys. Insertion order is kept, so records are persisted in that
     * order.
     */
    private val byId = linkedMapOf<BinaryData, DecryptingSecretKey>()
    private val metadataById = linkedMapOf<BinaryData, E2eLocalPrekeyRecord>()
    /**
     * Keyed by block id, so a put with an existing id replaces that entry.
     */
    private val queuedOutboundById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    private val quarantinedOutboundById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()

    private var storedSessionsByRemote = E2eSessionsByRemoteSnapshot()

    override suspend fun get(prekeyId: BinaryData): DecryptingSecretKey? {
        ensureLoaded()
        return lock.withLock { byId[prekeyId] }
    }

    /**
     * Replaces any secret and metadata under the same id, then backs up the full snapshot. If the
     * backup throws, the maps have already changed in memory.
     */
    override suspend fun put(
        prekeyId: BinaryData,
        secretKey: DecryptingSecretKey,
        createdAtMs: Long,
        expiresAtMs: Long?,
    ) {
        ensureLoaded()
        lock.withLock {
            byId[prekeyId] = secretKey
            metadataById[prekeyId] = E2eLocalPrekeyRecord(
                prekeyId = prekeyId,
                createdAtMs = createdAtMs,
                expiresAtMs = expiresAtMs,
            )
            seq += 1
            persistLocked()
        }
    }

    override suspend fun listRecords(): List<E2eLocalPrekeyRecord> {
        ensureLoaded()
        return lock.withLock { metadataById.values.toList() }
    }

    /**
     * An unknown id returns false and triggers no backup.
     */
    override suspend fun remove(prekeyId: BinaryData): Boolean {
        ensureLoaded()
        return lock.withLock {
            val removed = byId.remove(prekeyId) != null
            if (removed) {
                metadataById.remove(prekeyId)
                seq += 1
                persistLocked()
            }
            removed
        }
    }

    private suspend fun ensureLoaded() {
        if (loaded) return
        lock.withLock {
            // Another coroutine may have finished loading while this one waited for the lock.
            if (loaded) return
            val restored = snapshotApi.restore(
                login = prekeyLogin,
                realm = config.realm,
                passphrase = config.passphrase,
            )?.payload ?: run {
                loaded = true
                return
            }
            // The yields let other coroutines run during a long decode, although this one still
            // holds the lock.
            yield()
            val payload = runCatching { WireCodec.unpack(E2ePrekeyVaultPayload.serializer(), restored) }
                .getOrNull() ?: run {
                loaded = true
                return
            }
            yield()
            // A payload sealed under a different protection cannot be opened here, so it is
            // ignored.
            if (payload.protectionId != config.protection.id) {
                loaded = true
                return
            }
            // The next write persists restored seq + 1.
            seq = payload.seq
            payload.records.forEach { record ->
                yield()
                // A record that cannot be decoded is skipped, and it is left out of the next
                // persisted snapshot.
                val opened = config.protection.open(record.secretSealed)
                yield()
                val secret = runCatching { WireCodec.unpack(DecryptingSecretKey.serializer(), opened) }.getOrNull() ?: return@forEach
                yield()
                byId[record.prekeyId] = secret
                metadataById[record.prekeyId] = E2eLocalPrekeyRecord(
                    prekeyId = record.prekeyId,
                    createdAtMs = record.createdAtMs,
                    expiresAtMs = record.expiresAtMs,
                )
            }
            payload.queuedOutbound.forEach { record ->
                yield()
                queuedOutboundById[record.block.blockId] = E2eQueuedOutboundBlock(
                    block = record.block,
                    enqueuedAtMs = record.enqueuedAtMs,
                    retryCount = record.retryCount,
                    lastFailureAtMs = record.lastFailureAtMs,
                    lastFailureReason = record.lastFailureReason,
                )
            }
            payload.quarantinedOutbound.forEach { record ->
                yield()
                quarantinedOutboundById[record.block.blockId] = E2eQueuedOutboundBlock(
                    block = record.block,
                    enqueuedAtMs = record.enqueuedAtMs,
                    retryCount = record.retryCount,
                    lastFailureAtMs = record.lastFailureAtMs,
                    lastFailureReason = record.lastFailureReason,
                )
            }
            // Replaced as a whole; it is not merged with the current value.
            storedSessionsByRemote = payload.sessionsByRemote
            loaded = true
        }
    }

    suspend fun getRestoredSessionsByRemote(): E2eSessionsByRemoteSnapshot {
        ensureLoaded()
        return lock.withLock { storedSessionsByRemote }
    }

    suspend fun saveSessionsByRemote(snapshot: E2eSessionsByRemoteSnapshot) {
        ensureLoaded()
        lock.withLock {
            storedSessionsByRemote = snapshot
            seq += 1
            persistLocked()
        }
    }

    /**
     * Callers must hold the lock, because this reads every map.
     */
    private suspend fun persistLocked() {
        val records = byId.map { (prekeyId, secret) ->
            yield()
            val metadata = metadataById[prekeyId]
            val packed = WireCodec.pack(DecryptingSecretKey.serializer(), secret)
            yield()
            E2ePrekeyRecord(
                prekeyId = prekeyId,
                secretSealed = config.protection.seal(packed),
                createdAtMs = metadata?.createdAtMs ?: Clock.System.now().toEpochMilliseconds(),
                expiresAtMs = metadata?.expiresAtMs,
            )
        }
        yield()
        val payload = E2ePrekeyVaultPayload(
            protectionId = config.protection.id,
            seq = seq,
            records = records,
            queuedOutbound = queuedOutboundById.values
                .sortedBy { record -> record.enqueuedAtMs }
                .map { record ->
                    E2eQueuedOutboundRecord(
                        block = record.block,
                        enqueuedAtMs = record.enqueuedAtMs,
                        retryCount = record.retryCount,
                        lastFailureAtMs = record.lastFailureAtMs,
                        lastFailureReason = record.lastFailureReason,
                    )
                },
            quarantinedOutbound = quarantinedOutboundById.values
                .sortedBy { record -> record.enqueuedAtMs }
                .map { record ->
                    E2eQueuedOutboundRecord(
                        block = record.block,
                        enqueuedAtMs = record.enqueuedAtMs,
                        retryCount = record.retryCount,
                        lastFailureAtMs = record.lastFailureAtMs,
                        lastFailureReason = record.lastFailureReason,
                    )
                },
            sessionsByRemote = storedSessionsByRemote,
        )
        yield()
        // The same seq that is embedded in the payload is passed to the backup.
        snapshotApi.backup(
            login = prekeyLogin,
            realm = config.realm,
            passphrase = config.passphrase,
            snapshot = VaultSnapshot(WireCodec.pack(E2ePrekeyVaultPayload.serializer(), payload)),
            vaultId = prekeyVaultId,
            ownerSigningKey = config.ownerSigningKey,
            preferredProfile = config.preferredVaultKdfProfile,
            seq = seq,
        )
    }

    /**
     * Returns a sorted copy, so callers do not see later changes to the map.
     */
    override suspend fun listQueuedOutbound(): List<E2eQueuedOutboundBlock> {
        ensureLoaded()
        return lock.withLock { queuedOutboundById.values.sortedBy { it.enqueuedAtMs } }
    }

    override suspend fun putQueuedOutbound(entry: E2eQueuedOutboundBlock) {
        ensureLoaded()
        lock.withLock {
            // Keyed by entry.blockId here, while the restore keys by record.block.blockId.
            queuedOutboundById[entry.blockId] = entry
            seq += 1
            persistLocked()
        }
    }

    override suspend fun removeQueuedOutbound(blockId: BlockId): Boolean {
        ensureLoaded()
        return lock.withLock {
            val removed = queuedOutboundById.remove(blockId) != null
            if (removed) {
                seq += 1
                persistLocked()
            }
            removed
        }
    }

    override suspend fun listQuarantinedOutbound(): List<E2eQueuedOutboundBlock> {
        ensureLoaded()
        return lock.withLock { quarantinedOutboundById.values.sortedBy { it.enqueuedAtMs } }
    }

    /**
     * Quarantining does not remove the block from the outbound queue; callers call
     * removeQueuedOutbound separately.
     */
    override suspend fun putQuarantinedOutbound(entry: E2eQueuedOutboundBlock) {
        ensureLoaded()
        lock.withLock {
            quarantinedOutboundById[entry.blockId] = entry
            seq += 1
            persistLocked()
        }
    }
}
