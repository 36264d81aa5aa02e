/*
 * Passes a draft and the recipients it failed to reach to messengerSyncService to be persisted.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.OutgoingMessageDraft

private suspend fun ManagedMessengerClientAppSession.persistFailedDraft(
    draft: OutgoingMessageDraft,
    failedRecipients: List<PrincipalId>,
) {
    messengerSyncService.persistFailedRecipients(draft, failedRecipients)
}
