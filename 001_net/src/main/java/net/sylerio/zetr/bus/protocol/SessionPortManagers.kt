/*
 * Keeps one SessionPortManager per ClientSession in a map guarded by one mutex, and forwards each
 * open request to that session's manager; a watcher registered at creation removes the entry
 * later.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object SessionPortManagers {
    private val lock = Mutex()
    private val bySession = LinkedHashMap<ClientSession, SessionPortManager>()

    suspend fun open(session: ClientSession, port: UShort?, queueCapacity: Int): ClientPortConnection {
        require(queueCapacity != 0) { "queueCapacity must not be 0" }
        val manager = lock.withLock {
            // The watcher starts only when a manager is newly created, so repeated opens share one
            // manager.
            bySession.getOrPut(session) {
                SessionPortManager(session).also { created ->
                    created.startWatcher {
                        // Removal takes the same lock so it cannot race with getOrPut.
                        lock.withLock {
                            bySession.remove(session)
                        }
                    }
                }
            }
        }
        // This runs after the lock is released.
        return manager.open(port, queueCapacity)
    }
}
