/*
 * Runs the message reconciliation as a single transaction on the given store and returns what that
 * block returns, null when the message is not found.
 */
package net.sylerio.zetr.rpc

import selnero.GroupId
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage

internal class ReconcileOutgoingMessageStore(
    private val groupId: GroupId,
    private val message: GroupMessage,
    private val recipients: List<PrincipalId>,
    private val service: MessengerSyncService,
) : suspend (PersonalSelfStore) -> GroupMessage? {
    override suspend fun invoke(store: PersonalSelfStore): GroupMessage? =
        store.transaction(ReconcileOutgoingMessageBlock(store, groupId, message, recipients, service))
}
