package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.GroupId
import selnero.GroupInfoRequest
import selnero.GroupInfoSnapshot
import selnero.GroupMessage
import selnero.MessageBody
import selnero.ZePackage
import selnero.canAdminister
import selnero.governanceParticipants
import selnero.groupIdFromMetadata
import selnero.mergeGroupInfoSnapshotForOwner
import selnero.pack
import kotlin.time.Clock

class MessengerSyncService(private val context: MessengerSyncContext) {
    companion object

    private suspend fun handleGroupInfoRequest(store: PersonalSelfStore, sender: PrincipalId, request: GroupInfoRequest) {
        val groups = GroupsRepository(store)
        val group = groups.findGroup(request.groupId) ?: return
        // Non-admins get no reply and no error.
        if (!group.canAdminister(sender)) return
        trace("group-info request sender=${sender.toHex().take(8)} group=${request.groupId.toHex().take(8)}")
        val snapshot = GroupInfoSnapshot(
            groupId = group.groupId,
            name = group.name,
            icon = group.icon,
            metadataUpdatedAt = group.metadataUpdatedAt,
            metadataUpdatedBy = group.metadataUpdatedBy,
            admins = group.governanceParticipants(),
            participants = group.memberPrincipalIds,
        )
        publishTo(sender, snapshot)
    }

    private suspend fun applyGroupInfoSnapshot(store: PersonalSelfStore, sender: PrincipalId, snapshot: GroupInfoSnapshot) {
        val groups = GroupsRepository(store)
        val existing = groups.findGroup(snapshot.groupId)
        // A snapshot for a group not stored yet is accepted from any sender. An update to a known
        // group needs a sender who can administer it.
        if (existing != null && !existing.canAdminister(sender)) return
        trace(
            "group-info snapshot sender=${sender.toHex().take(8)} group=${snapshot.groupId.toHex().take(8)} participants=${snapshot.participants.size}"
        )
        val merged = mergeGroupInfoSnapshotForOwner(
            existing = existing,
            ownerId = context.ownerPrincipalId,
            sender = sender,
            snapshot = snapshot,
            now = Clock.System.now(),
        )
        // Keeps the stored extension data but drops its metadata-request state, so a group that
        // later lacks a name or icon starts asking again from zero.
        groups.upsertGroup(
            merged.copy(extensionData = existing?.extensionData.orEmpty().withoutMetadataRequestState())
        )
    }

    private suspend fun reconcileOutgoingMessage(
        groupId: GroupId,
        baseMessage: GroupMessage,
        messages: List<GroupMessage>,
    ) = withStore { store ->
        val localUuids = store.listGroupMessages(groupId, 10_000)
            .mapTo(HashSet()) { it.messageUuid }
        // Only plain-text copies of the base message qualify: same envelope index, send time,
        // sender and text, a different UUID not stored locally, and no references or payload on
        // either side.
        messages
            .filter { candidate ->
                candidate.messageUuid != baseMessage.messageUuid &&
                    candidate.messageUuid !in localUuids &&
                    candidate.envelopeIndex == baseMessage.envelopeIndex &&
                    candidate.sentAt == baseMessage.sentAt &&
                    candidate.senderId == baseMessage.senderId &&
                    candidate.text == baseMessage.text &&
                    candidate.referencedMessages == null &&
                    baseMessage.referencedMessages == null &&
                    candidate.payload == null &&
                    baseMessage.payload == null
            }
            .sortedBy { it.messageUuid.toHex() }
            .forEach { duplicate ->
                val reconciled = duplicate.withDuplicateMessageUuid(baseMessage.messageUuid)
                // Skips a copy whose reconciled UUID is already stored, so repeated reconciliation
                // never appends it twice.
                if (!store.hasMessageUuid(reconciled.messageUuid)) {
                    store.appendGroupMessage(
                        groupId = groupId,
                        message = reconciled,
                        trustedSignatureInput = messageSignatureInput(
                            packageType = MessagePackageTypes.GROUP_MESSAGE,
                            packageUuid = reconciled.messageUuid,
                            messageUuid = reconciled.messageUuid,
                            sequence = 0,
                            timestamp = reconciled.sentAt,
                            plaintext = reconciled.toByteArray(),
                        ),
                        trustedSignatureBytes = reconciled.signature?.toByteArray(),
                    )
                }
            }
    }

    private suspend fun maybeRequestGroupInfo(
        groups: GroupsRepository,
        group: Group,
        sender: PrincipalId,
        message: MessageBody,
    ) {
        val inboundGroupId = message.groupIdFromMetadata() ?: return
        if (group.groupId != inboundGroupId) return
        // Asks only while the icon is missing or the name is null or blank.
        if (group.icon != null && !group.name.isNullOrBlank()) return
        val now = Clock.System.now().toEpochMilliseconds()
        // Holds the time of the last attempt in epoch ms, or null if there was none.
        val attempts = group.extensionData.metadataRequestLastAttemptMs()
        // attempts older than one week are not counted
        val attempt = group.extensionData.effectiveMetadataRequestAttemptCount(
            now = now,
            retryAfterMs = 604_800_000L,
        )
        // After 8 attempts counted within the week, no more requests are sent.
        if (attempt >= 8) return
        if (attempts != null && now - attempts < metadataRequestBackoffMs(attempt)) return
        trace("group-info request-attempt sender=${sender.toHex().take(8)} group=${group.groupId.toHex().take(8)} attempt=${attempt + 1}")
        val payload = GroupInfoRequest(groupId = group.groupId)
        val delivered = publishTo(sender, payload)
        // A failed publish returns here before anything is recorded, so it neither uses up one of
        // the 8 attempts nor restarts the backoff.
        if (!delivered) return
        groups.upsertGroup(
            group.copy(
                extensionData = group.extensionData.withMetadataRequestAttempt(
                    now,
                    (attempt + 1).coerceAtMost(8),
                )
            )
        )
    }

    private suspend fun publishTo(recipient: PrincipalId, payload: ZePackage): Boolean {
        val result = runCatching {
            trace("publish type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}")
            context.clientSession.publish(
                ClientBlock(
                    // messenger push service and notification item types
                    serviceTypeId = 410,
                    itemTypeId = 411,
                    recipients = listOf(recipient),
                    data = payload.pack(),
                )
            )
        }
        result.onSuccess { trace("publish-ok type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)}") }
            .onFailure {
                trace(
                    "publish-failed type=${payload::class.simpleName} recipient=${recipient.toHex().take(8)} error=${it.message}"
                )
            }
        // Publish errors are logged and returned as false instead of thrown.
        return result.isSuccess
    }

}
