/*
 * Loads, saves and clears a single stored client session, and load may return null.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.StoredClientSession

interface ClientAuthSessionStore {
    suspend fun load(): StoredClientSession?
    suspend fun save(session: StoredClientSession)
    suspend fun clear()
}
