package net.sylerio.zetr.rpc

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    private val storeLock: Mutex = Mutex()
    private var sharedStore: PersonalSelfStore? = null
    private var storeClosed: Boolean = false

    // Opens the shared personal store on first use and keeps it until reset or close.
    private suspend fun getSharedStore(): PersonalSelfStore =
        storeLock.withLock {
            // Fails rather than reopening once closed.
            check(!storeClosed) { "messenger sync service is closed" }
            // Built inside the lock, so concurrent first callers get one shared store.
            sharedStore ?: PersonalSelfStore(
                store = context.storeSession,
                principalId = context.ownerPrincipalId,
                signerKey = context.ownerSigningKey,
                vaultId = context.vaultId,
                serviceResponseSignerId = context.serviceResponseSignerId,
            ).also {
                sharedStore = it
                trace("store-open")
            }
        }

    // Drops the shared store and closes it outside the lock, ignoring close failures.
    private suspend fun resetSharedStore() {
        val oldStore =
            storeLock.withLock {
                // Cleared under the lock so later callers open a fresh store.
                sharedStore.also { sharedStore = null }
            }
        // Closing here never blocks callers waiting on the lock.
        runCatching { oldStore?.close() }
    }

}
