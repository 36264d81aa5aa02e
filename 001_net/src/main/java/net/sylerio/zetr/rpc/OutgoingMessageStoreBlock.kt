/*
 * Runs OutgoingMessageTransaction in a single store transaction, so storing a sent message happens
 * as one block.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupMessage

internal class OutgoingMessageStoreBlock(
    private val message: GroupMessage,
    private val recipients: List<PrincipalId>,
) : suspend (PersonalSelfStore) -> Unit {
    override suspend operator fun invoke(store: PersonalSelfStore) {
        store.transaction(OutgoingMessageTransaction(store, message, recipients))
    }
}
