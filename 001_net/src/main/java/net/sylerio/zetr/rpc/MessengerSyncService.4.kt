package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessageStatus

class MessengerSyncService private constructor(
    private val context: MessengerSyncContext,
) {
    /**
     * Saves the outgoing message to the store and merges it into local data when a local store exists.
     * The outcome is reported through a trace line. If saving fails, the message is reconciled with its
     * recipients instead.
     */
    suspend fun persistDraft(
        draft: OutgoingMessageDraft,
        failedRecipients: List<PrincipalId>,
    ) {
        // A draft with no recipients and no failures does not count as delivered, so its status
        // stays unchanged.
        val allDelivered = failedRecipients.isEmpty() && draft.recipients.isNotEmpty()
        val draftToStore = when {
            allDelivered -> draft.message.copy(status = GroupMessageStatus.SENT)
            failedRecipients.isNotEmpty() -> draft.message.copy(status = GroupMessageStatus.FAILED)
            else -> draft.message
        }
        runCatching {
            withStore { store ->
                store.syncMessages(
                    groupId = draftToStore.groupId,
                    messages = listOf(draftToStore),
                )
            }
            // This runs only after the store sync returns, and a throw here also triggers
            // reconciliation.
            context.localDataStore?.mergeMessages(
                groupId = draftToStore.groupId,
                messages = listOf(draftToStore),
            )
            trace(
                "persist-draft ok message=${draft.message.messageId.toHex().take(8)} allSent=$allDelivered failed=${failedRecipients.size}",
            )
        }.onFailure { error ->
            trace(
                "persist-draft failed message=${draft.message.messageId.toHex().take(8)} error=${error.message}",
            )
            // Errors from reconciliation are swallowed, so persistDraft never rethrows a failure
            // from storing or merging.
            runCatching {
                // With no failed recipients, every draft recipient is reconciled; otherwise only
                // the failed ones are.
                reconcileOutgoingMessage(
                    groupId = draft.message.groupId,
                    message = draftToStore,
                    recipients = if (failedRecipients.isEmpty()) draft.recipients else failedRecipients,
                )
            }
        }
    }

    companion object {
    }
}
