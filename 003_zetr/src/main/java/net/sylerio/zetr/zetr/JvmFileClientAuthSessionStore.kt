/*
 * Persists one stored client session in the state directory as WireCodec binary, and falls back to
 * an older JSON file on load. load prefers the binary file. If that file is missing or fails to
 * decode, the JSON file is parsed and, on success, rewritten as binary so later loads take the
 * first path. save writes binary, and clear deletes both files. All file work runs on the IO
 * dispatcher.
 */
package net.sylerio.zetr.zetr

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.StoredClientSession

class JvmFileClientAuthSessionStore(
    private val stateDir: Path,
) : ClientAuthSessionStore {
    private val sessionFile = stateDir.resolve("stored-session.bin")
    private val legacySessionFile = stateDir.resolve("stored-session.json")

    override suspend fun load(): StoredClientSession? = withContext(Dispatchers.IO) {
        ensureStateDir(stateDir)
        if (Files.exists(sessionFile)) {
            val decoded = runCatching {
                WireCodec.unpack(StoredClientSession.serializer(), BinaryData.of(Files.readAllBytes(sessionFile)))
            }.getOrNull()
            // An undecodable binary file is not deleted; the JSON file is simply tried next.
            if (decoded != null) return@withContext decoded
        }
        if (!Files.exists(legacySessionFile)) return@withContext null
        // Unknown keys are ignored, so a JSON file with extra fields still loads; any parse
        // failure makes load return null.
        val legacy = runCatching {
            LEGACY_JSON.decodeFromString(
                StoredClientSession.serializer(),
                Files.readString(legacySessionFile),
            )
        }.getOrNull() ?: return@withContext null
        // migrate the legacy JSON session to the binary format
        Files.write(
            sessionFile,
            WireCodec.pack(StoredClientSession.serializer(), legacy).toByteArray(),
        )
        // The JSON file is left on disk after migration, and clear removes it.
        legacy
    }

    override suspend fun save(session: StoredClientSession) {
        withContext(Dispatchers.IO) {
            ensureStateDir(stateDir)
            Files.write(
                sessionFile,
                WireCodec.pack(StoredClientSession.serializer(), session).toByteArray(),
            )
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            Files.deleteIfExists(sessionFile)
            Files.deleteIfExists(legacySessionFile)
        }
    }

    companion object {
        private val LEGACY_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
