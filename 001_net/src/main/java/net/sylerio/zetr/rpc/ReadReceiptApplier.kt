/*
 * Applies a read receipt inside a store transaction by promoting the receipted message to READ.
 */
package net.sylerio.zetr.rpc

import selnero.GroupId
import selnero.GroupMessageStatus
import selnero.ReadReceipt

internal class ReadReceiptApplier(
    private val service: MessengerSyncService,
    private val store: PersonalSelfStore,
    private val resolvedGroupId: GroupId,
    private val receipt: ReadReceipt,
) : suspend (PersonalSelfStore.Transaction) -> Boolean {
    override suspend operator fun invoke(transaction: PersonalSelfStore.Transaction): Boolean {
        val messages = MessagesRepository(store)
        // Unlike MessageAckApplier, this does no existence check and no local data store update;
        // the promotion's own result says whether the receipt was applied.
        return service.promoteOutgoingMessageStatus(
            transaction,
            messages,
            resolvedGroupId,
            receipt.messageId,
            GroupMessageStatus.READ,
        )
    }
}
