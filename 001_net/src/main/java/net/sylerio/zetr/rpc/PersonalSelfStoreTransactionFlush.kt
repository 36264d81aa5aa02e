/*
 * Holds a transaction and runs its flush only when invoked, so the flush can be deferred.
 */
package net.sylerio.zetr.rpc

internal class PersonalSelfStoreTransactionFlush(private val tx: PersonalSelfStore.Transaction) {
    suspend operator fun invoke() = tx.flush()

}
