package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.serializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.trace.ZetrTrace
import kotlin.coroutines.cancellation.CancellationException

class ClientLocalDataStore(
    private val raw: LocalStore,
    private val principalId: BinaryData,
    private val scope: CoroutineScope,
) {
    private val schemaMutex = Mutex()
    private var schemaReady = false

    // Checks the stored schema version once; on mismatch clears all keys and stores the current version.
    private suspend fun ensureSchemaVersion() {
        if (schemaReady) return
        schemaMutex.withLock {
            // Checked again under the lock because another coroutine may have finished the check
            // while this one waited.
            if (schemaReady) return
            try {
                // An unreadable or undecodable version becomes null and is handled like a missing
                // one, so it triggers a wipe.
                val storedVersion = runCatching {
                    yield()
                    raw.get(SCHEMA_VERSION_KEY)?.let {
                        BipackDecoder.decode(Int.serializer(), it).toInt()
                    }
                }.getOrNull()
                if (storedVersion == LOCAL_STORE_SCHEMA_VERSION) {
                    schemaReady = true
                    return
                }

                // Version mismatch (or missing/corrupt): wipe all local data.
                val allKeys = runCatching { raw.listKeys("") }.getOrDefault(emptyList())
                // A key that fails to delete is skipped so the others are still removed.
                for (key in allKeys) {
                    yield()
                    runCatching { raw.delete(key) }
                }
                yield()
                // Written after the wipe, since the empty prefix also lists and deletes the
                // version key itself.
                raw.put(
                    SCHEMA_VERSION_KEY,
                    BipackEncoder.encode(Int.serializer(), LOCAL_STORE_SCHEMA_VERSION)
                )
                ZetrTrace.log(
                    "local-store",
                    "schema-reset principal=${principalId.toHex().take(8)} " +
                        "from=${storedVersion ?: "missing"} to=$LOCAL_STORE_SCHEMA_VERSION " +
                        "cleared=${allKeys.size}"
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed by the catch-all below.
                throw e
            } catch (t: Throwable) {
                // Fail-soft: log the error and mark the schema as checked anyway.
                ZetrTrace.log("local-store", "schema-check-failed error=${t.message}")
            }
            // Also set after a failure, so the check is not retried.
            schemaReady = true
        }
    }

    companion object {
        private const val SCHEMA_VERSION_KEY = "schema_version"
        private const val LOCAL_STORE_SCHEMA_VERSION = 1

        private fun messagesKey(groupId: BinaryData): String = "msg/${groupId.toHex()}"

        private fun lastReadAtKey(groupId: BinaryData): String = "last_read/${groupId.toHex()}"
    }
}
