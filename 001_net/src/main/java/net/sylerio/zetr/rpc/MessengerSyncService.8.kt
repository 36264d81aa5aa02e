package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.MessageBody
import selnero.activeParticipantIdsExcluding
import selnero.applyInboundMetadataHintForOwner
import selnero.asDirectRoom
import selnero.bootstrapAdminParticipants
import selnero.groupIdFromMetadata
import selnero.groupMembersFromMetadata
import selnero.groupTitleFromMetadata
import selnero.isDirectRoom
import selnero.p2pGroupIdFor
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint
import selnero.withGovernanceParticipants

class MessengerSyncService(
    private val context: MessengerSyncContext,
) {
    // Resolves the group of an inbound message: the group named in its metadata, or else the
    // direct room with the sender. A group that is not known yet is created and stored.
    private suspend fun ensureInboundGroup(
        groups: GroupsRepository,
        sender: PrincipalId,
        body: MessageBody,
    ): Group {
        val inboundGroupId = groupIdFromMetadata(body)
        if (inboundGroupId != null) {
            val existing = groups.findGroup(inboundGroupId)
            if (existing != null) {
                return applyInboundMetadataHintForOwner(
                    currentGroup = existing,
                    ownerPrincipalId = context.ownerPrincipalId,
                    sender = sender,
                    metadataTitle = groupTitleFromMetadata(body),
                    metadataMembers = groupMembersFromMetadata(body),
                    createdAt = body.createdAt,
                )
            }

            val metadataMembers = groupMembersFromMetadata(body)
            val initialParticipants =
                metadataMembers
                    .ifEmpty { listOf(sender) }
                    .distinct()
            val providedTitle = normalizeGroupName(groupTitleFromMetadata(body))
            val created =
                Group(
                    groupId = inboundGroupId,
                    title = providedTitle,
                    titleUpdatedAt = if (providedTitle != null) body.createdAt else null,
                    titleUpdatedBy = if (providedTitle != null) sender else null,
                    createdAt = body.createdAt,
                    updatedAt = body.createdAt,
                ).withGovernanceParticipants(
                    ownerPrincipalId = context.ownerPrincipalId,
                    participants =
                        bootstrapAdminParticipants(
                            participantIds = initialParticipants + context.ownerPrincipalId,
                            timestamp = body.createdAt,
                            bootstrapActor = sender,
                        ),
                )
            groups.upsertGroup(created)
            context.localDataStore?.upsertGroupFromServer(created)
            return created
        }

        val p2pId = p2pGroupIdFor(context.ownerPrincipalId, sender)
        val existing = groups.findGroup(p2pId)
        if (existing != null) {
            val updated = existing.copy(title = null, updatedAt = newerOf(existing.updatedAt, body.createdAt)).asDirectRoom()
            return updated.withDirectPeerDisplayNameHint(senderDisplayNameFromMetadata(body))
        }
        val created =
            Group(
                groupId = p2pId,
                title = null,
                createdAt = body.createdAt,
                updatedAt = body.createdAt,
            )
        val provisioned =
            created
                .withGovernanceParticipants(
                    ownerPrincipalId = context.ownerPrincipalId,
                    participants =
                        bootstrapAdminParticipants(
                            participantIds = listOf(context.ownerPrincipalId, sender),
                            timestamp = body.createdAt,
                            bootstrapActor = sender,
                        ),
                ).asDirectRoom()
        val hinted = provisioned.withDirectPeerDisplayNameHint(senderDisplayNameFromMetadata(body))
        groups.upsertGroup(hinted)
        context.localDataStore?.upsertGroupFromServer(hinted)
        return hinted
    }

    private fun buildRecipientMemberSnapshot(group: Group?, recipientPrincipalId: PrincipalId): List<PrincipalId> =
        group
            ?.activeParticipantIdsExcluding(recipientPrincipalId)
            .orEmpty()
            .distinct()

    private fun isP2pGroup(group: Group): Boolean =
        group.isDirectRoom || (
            group.activeParticipantIdsExcluding(context.ownerPrincipalId).size == 1 &&
                group.inviteCodes.isEmpty() &&
                group.groupId == p2pGroupIdFor(
                    context.ownerPrincipalId,
                    group.activeParticipantIdsExcluding(context.ownerPrincipalId).single(),
                )
        )

    // Runs the block against the shared store; on a recoverable store failure the store is
    // reset once and the block is run again.
    private suspend fun <T> withStore(block: suspend (PersonalSelfStore) -> T): T {
        var attempts = 0
        while (true) {
            val store = getSharedStore()
            try {
                return block(store)
            } catch (t: Throwable) {
                if (isRecoverableStoreFailure(t) && attempts <= 0) {
                    trace("store-reset reason=${t.message}")
                    resetSharedStore()
                    attempts += 1
                    continue
                }
                throw t
            }
        }
    }

}
