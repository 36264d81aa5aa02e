/*
 * Builds a local data store for each principal in its own directory under stateDir/local.
 */
package net.sylerio.zetr.zetr

import java.nio.file.Path

import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.ClientLocalDataStore

internal class LocalDataStoreFactory(
    private val stateDir: Path,
) : (PrincipalId) -> ClientLocalDataStore {
    override fun invoke(principalId: PrincipalId): ClientLocalDataStore {
        // The directory name is the first 16 hex characters of the principal id.
        val key = principalId.value.toHex().take(16)
        val dir = stateDir.resolve("local").toFile().resolve(key)
        return ClientLocalDataStore(FileLocalStore(dir), principalId.value)
    }
}
