/*
 * Keeps at most one client session in process memory; each save replaces it and clear empties it.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.StoredClientSession

class InMemoryClientAuthSessionStore : ClientAuthSessionStore {
    private var session: StoredClientSession? = null

    /**
     * Returns null before any save.
     */
    override suspend fun load(): StoredClientSession? = session

    override suspend fun save(session: StoredClientSession) {
        this.session = session
    }

    override suspend fun clear() {
        session = null
    }
}
