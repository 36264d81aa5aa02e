/*
 * Keeps a group record and reconciles its membership and metadata with hints and snapshots that
 * other principals send. Participant lists are first normalized: one entry per principal, roles
 * deduplicated and sorted, and CREATOR always paired with the admin roles.
 * mergeParticipantsForOwner then folds incoming entries into existing ones, resolving conflicts by
 * trust and by updatedAt. withGovernanceParticipants checks the creator rules and rebuilds
 * memberPrincipalIds. applyInboundMetadataHintForOwner and mergeGroupInfoSnapshotForOwner build
 * the incoming participants, run that merge, and then decide name, icon and timestamps.
 */
package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Defaults give a fresh random groupId and stamp createdAt and updatedAt at construction.
 * memberPrincipalIds is rewritten by withGovernanceParticipants as the active participants minus
 * the owner, and governanceParticipants reads it only when participants is empty.
 */
@Extendable
@Serializable
data class Group(
    val groupId: GroupId = GroupId.random(),
    val kind: GroupKind = GroupKind.GROUP,
    val name: String? = null,
    val localAlias: String? = null,
    val icon: BinaryData? = null,
    val metadataUpdatedAt: Instant? = null,
    val metadataUpdatedBy: PrincipalId? = null,
    val participants: List<GroupParticipant> = emptyList(),
    val memberPrincipalIds: List<PrincipalId> = emptyList(),
    val inviteCodes: List<String> = emptyList(),
    val muteUntil: Instant? = null,
    val hide: Boolean = false,
    val createdAt: Instant = Clock.System.now(),
    val updatedAt: Instant = Clock.System.now(),
    val extensionData: Map<String, BinaryData> = emptyMap(),
)

fun Group.isDirectRoom(): Boolean =
    kind == GroupKind.DIRECT

fun Group.asDirectRoom(): Group =
    if (kind == GroupKind.DIRECT) this else copy(kind = GroupKind.DIRECT)

fun groupAdminRoles(): List<GroupParticipantRole> =
    listOf(GroupParticipantRole.READ, GroupParticipantRole.WRITE, GroupParticipantRole.ADMIN)

/**
 * CREATOR is appended after the three admin roles, so creator entries always carry READ, WRITE and
 * ADMIN too.
 */
fun groupCreatorRoles(): List<GroupParticipantRole> =
    groupAdminRoles() + GroupParticipantRole.CREATOR

/**
 * Replaces the roles outright rather than adding to them, so a CREATOR role is dropped. The status
 * is forced to ACTIVE.
 */
fun GroupParticipant.asGroupAdmin(
    updatedAt: Instant?,
    updatedBy: PrincipalId?,
): GroupParticipant =
    copy(
        roles = groupAdminRoles(),
        status = GroupParticipantStatus.ACTIVE,
        updatedAt = updatedAt,
        updatedBy = updatedBy,
    )

fun GroupParticipant.asGroupCreator(
    updatedAt: Instant?,
    updatedBy: PrincipalId?,
): GroupParticipant =
    copy(
        roles = groupCreatorRoles(),
        status = GroupParticipantStatus.ACTIVE,
        updatedAt = updatedAt,
        updatedBy = updatedBy,
    )

/**
 * When no participants are stored, each distinct id in memberPrincipalIds becomes an active admin
 * with null updatedAt and updatedBy. Because withGovernanceParticipants leaves the owner out of
 * memberPrincipalIds, the owner is absent from this fallback list.
 */
fun Group.governanceParticipants(): List<GroupParticipant> =
    if (participants.isNotEmpty()) {
        participants.normalizeGovernanceParticipants()
    } else {
        memberPrincipalIds.distinct().map { principalId ->
            GroupParticipant(
                principalId = principalId,
                roles = groupAdminRoles(),
                status = GroupParticipantStatus.ACTIVE,
            )
        }.normalizeGovernanceParticipants()
    }

private fun Group.activeParticipantIds(): List<PrincipalId> =
    governanceParticipants()
        .filter { participant -> participant.status == GroupParticipantStatus.ACTIVE }
        .map(GroupParticipant::principalId)

fun Group.activeParticipantIdsExcluding(principalId: PrincipalId): List<PrincipalId> =
    activeParticipantIds().filterNot { it == principalId }

/**
 * After normalization each principal appears at most once, so the first match is the only match.
 */
private fun Group.findParticipant(principalId: PrincipalId): GroupParticipant? =
    governanceParticipants().firstOrNull { participant -> participant.principalId == principalId }

/**
 * Yields false when the principal is unknown, not ACTIVE, or lacks ADMIN. The == true check turns
 * the null of a missing participant into false.
 */
fun Group.canAdminister(principalId: PrincipalId): Boolean =
    findParticipant(principalId)?.let { participant ->
        participant.status == GroupParticipantStatus.ACTIVE &&
            GroupParticipantRole.ADMIN in participant.roles
    } == true

/**
 * Throws IllegalArgumentException through require when the normalized list breaks a creator rule.
 * Otherwise it stores the list and derives memberPrincipalIds from it.
 */
fun Group.withGovernanceParticipants(
    ownerPrincipalId: PrincipalId,
    updatedParticipants: List<GroupParticipant>,
): Group {
    val normalizedParticipants = updatedParticipants.normalizeGovernanceParticipants()
    require(
        normalizedParticipants.count { participant ->
            participant.status == GroupParticipantStatus.ACTIVE &&
                GroupParticipantRole.CREATOR in participant.roles
        } <= 1,
    ) {
        "group may have at most one active creator"
    }
    // This check rejects any REMOVED entry that holds CREATOR, whatever the count of active
    // creators.
    require(
        normalizedParticipants.none { participant ->
            participant.status == GroupParticipantStatus.REMOVED &&
                GroupParticipantRole.CREATOR in participant.roles
        },
    ) {
        "creator cannot be removed"
    }
    // For example, active A, B and owner plus a removed C give memberPrincipalIds [A, B].
    return copy(
        participants = normalizedParticipants,
        memberPrincipalIds = normalizedParticipants
            .filter { it.status == GroupParticipantStatus.ACTIVE }
            .map { it.principalId }
            .filterNot { it == ownerPrincipalId },
    )
}

/**
 * Folds incoming participants into the current governance list. Changes are accepted outright when
 * trusted, meaning there is no creator or the creator made them. Otherwise they are limited, and
 * the remaining conflicts go to updatedAt. The result is pinned to the existing creator and
 * validated by withGovernanceParticipants.
 */
private fun Group.mergeParticipantsForOwner(
    ownerPrincipalId: PrincipalId,
    incomingParticipants: List<GroupParticipant>,
): Group {
    val existing = governanceParticipants().normalizeGovernanceParticipants()
    val incoming = incomingParticipants.normalizeGovernanceParticipants()
    // The creator is the first entry holding CREATOR, whatever its status. The existing list takes
    // precedence over the incoming one.
    val existingCreator = existing.firstOrNull { GroupParticipantRole.CREATOR in it.roles }
    val incomingCreator = incoming.firstOrNull { GroupParticipantRole.CREATOR in it.roles }
    // With no existing creator, a creator claimed in the incoming list becomes the reference for
    // the trust checks below.
    val currentCreator = existingCreator?.principalId ?: incomingCreator?.principalId

    // Insertion order is kept: existing participants come first, and new principals are appended
    // in incoming order.
    val merged = linkedMapOf<PrincipalId, GroupParticipant>()
    existing.forEach { participant ->
        merged[participant.principalId] = participant
    }
    incoming.forEach { incomingParticipant ->
        val current = merged[incomingParticipant.principalId]
        if (current == null) {
            val incomingNormalized = incomingParticipant.normalizeGovernanceParticipant()
            // Removals from anyone other than the creator are ignored
            if (
                incomingNormalized.status == GroupParticipantStatus.REMOVED &&
                currentCreator != null &&
                incomingNormalized.updatedBy != currentCreator
            ) {
                return@forEach
            }
            val participant = when {
                GroupParticipantRole.CREATOR in incomingNormalized.roles && currentCreator == null -> {
                    incomingNormalized.asGroupCreator(
                        updatedAt = incomingNormalized.updatedAt,
                        updatedBy = incomingNormalized.updatedBy ?: incomingNormalized.principalId,
                    )
                }
                GroupParticipantRole.CREATOR in incomingNormalized.roles -> {
                    incomingNormalized.copy(
                        roles = incomingNormalized.roles.filterNot { it == GroupParticipantRole.CREATOR },
                    )
                }
                // A newcomer added by someone other than the creator gets exactly the admin roles,
                // whatever roles it claimed. For example, a claimed [READ] becomes READ, WRITE,
                // ADMIN.
                currentCreator != null && incomingNormalized.updatedBy != currentCreator -> {
                    incomingNormalized.copy(roles = groupAdminRoles())
                }
                else -> incomingNormalized
            }
            merged[incomingParticipant.principalId] = participant
            return@forEach
        }

        val currentNormalized = current.normalizeGovernanceParticipant()
        val incomingNormalized = incomingParticipant.normalizeGovernanceParticipant()
        // A missing updatedAt maps to Long.MIN_VALUE, so any dated entry beats an undated one, and
        // two undated entries tie.
        val currentUpdatedAt = participantUpdatedAtMs(currentNormalized)
        val incomingUpdatedAt = participantUpdatedAtMs(incomingNormalized)
        // Changes are trusted when there is no creator yet or the creator made them
        val incomingTrusted = currentCreator == null || incomingNormalized.updatedBy == currentCreator

        // Returns null when roles match or the change is trusted, letting the status and timestamp
        // rules decide. An untrusted role change keeps the current entry. The exception is an
        // untrusted, strictly newer reactivation of a REMOVED participant, which is accepted but
        // with admin roles only.
        fun roleMismatch(): GroupParticipant? =
            when {
                currentNormalized.roles == incomingNormalized.roles -> null
                incomingTrusted -> null
                currentNormalized.status == GroupParticipantStatus.REMOVED &&
                    incomingNormalized.status == GroupParticipantStatus.ACTIVE &&
                    incomingUpdatedAt > currentUpdatedAt -> incomingNormalized.copy(roles = groupAdminRoles())
                else -> currentNormalized
            }

        merged[incomingParticipant.principalId] =
            when {
                // An untrusted removal never removes a participant who is not already REMOVED; the
                // current entry is kept.
                incomingNormalized.status == GroupParticipantStatus.REMOVED &&
                    currentNormalized.status != GroupParticipantStatus.REMOVED &&
                    !incomingTrusted -> currentNormalized
                // roleMismatch is evaluated twice, but it reads only fixed values, so both calls
                // return the same entry.
                roleMismatch() != null -> roleMismatch()!!
                // When statuses differ, REMOVED wins ties. For example, current ACTIVE at 100 ms
                // and incoming REMOVED at 100 ms give REMOVED. Current REMOVED at 100 ms and
                // incoming ACTIVE at 100 ms stay REMOVED. Otherwise the strictly newer entry wins.
                currentNormalized.status != incomingNormalized.status -> {
                    when {
                        incomingNormalized.status == GroupParticipantStatus.REMOVED &&
                            incomingUpdatedAt >= currentUpdatedAt -> incomingNormalized
                        currentNormalized.status == GroupParticipantStatus.REMOVED &&
                            currentUpdatedAt >= incomingUpdatedAt -> currentNormalized
                        incomingUpdatedAt > currentUpdatedAt -> incomingNormalized
                        currentUpdatedAt > incomingUpdatedAt -> currentNormalized
                        incomingNormalized.status == GroupParticipantStatus.REMOVED -> incomingNormalized
                        else -> currentNormalized
                    }
                }
                // Same status: the strictly newer entry wins outright, including its roles.
                incomingUpdatedAt > currentUpdatedAt -> incomingNormalized
                currentUpdatedAt > incomingUpdatedAt -> currentNormalized
                else -> {
                    // Same status and same millisecond: the roles are united, so [READ] and [READ,
                    // WRITE] give [READ, WRITE]. Differing roles reach here only from a trusted
                    // change, since roleMismatch keeps the current entry otherwise. The incoming
                    // stamps are preferred.
                    val mergedRoles = (currentNormalized.roles + incomingNormalized.roles)
                        .distinct()
                        .sortedBy { it.ordinal }
                    currentNormalized.copy(
                        roles = mergedRoles,
                        updatedAt = incomingNormalized.updatedAt ?: currentNormalized.updatedAt,
                        updatedBy = incomingNormalized.updatedBy ?: currentNormalized.updatedBy,
                    )
                }
            }
    }

    // Only the existing creator keeps the CREATOR role
    if (existingCreator != null) {
        // Here currentCreator equals existingCreator's id. Replacing values of existing keys while
        // iterating does not change the map's structure.
        var creatorFound = false
        merged.entries.forEach { (principalId, participant) ->
            when {
                principalId == currentCreator -> {
                    creatorFound = true
                    // The creator is re-stamped with the full creator roles and forced back to
                    // ACTIVE, which undoes any merged removal or role loss.
                    merged[principalId] = participant.asGroupCreator(
                        updatedAt = participant.updatedAt ?: existingCreator.updatedAt,
                        updatedBy = participant.updatedBy ?: existingCreator.updatedBy,
                    )
                }
                // Any other holder of CREATOR keeps its remaining roles but loses CREATOR.
                GroupParticipantRole.CREATOR in participant.roles ->
                    merged[principalId] = participant.copy(
                        roles = participant.roles.filterNot { it == GroupParticipantRole.CREATOR },
                    )
            }
        }
        if (!creatorFound) {
            merged[existingCreator.principalId] = existingCreator
        }
    }

    return withGovernanceParticipants(
        ownerPrincipalId = ownerPrincipalId,
        updatedParticipants = merged.values.toList().normalizeGovernanceParticipants(),
    )
}

/**
 * Treats the sender, the owner and every hinted id as active admins stamped at hintedAt by the
 * sender, and merges them in. The hint may fill a blank name but never overwrites an existing one.
 * updatedAt only moves forward.
 */
fun Group.applyInboundMetadataHintForOwner(
    ownerPrincipalId: PrincipalId,
    senderPrincipalId: PrincipalId,
    hintedName: String?,
    hintedParticipantPrincipalIds: List<PrincipalId>,
    hintedAt: Instant,
): Group {
    // Trims the name; an empty or whitespace-only hint becomes null and fills nothing.
    val trimmedHintedName = hintedName?.normalizeGroupName()
    val shouldFillMissingName = name.isNullOrBlank() && trimmedHintedName != null
    val hintedParticipants = bootstrapAdminParticipants(
        principalIds = hintedParticipantPrincipalIds + senderPrincipalId + ownerPrincipalId,
        updatedAt = hintedAt,
        updatedBy = senderPrincipalId,
    )
    // The copy applies to the merged group, but name and metadata come from the receiver. The
    // merge changes only participants and memberPrincipalIds, so those fields are the same.
    return mergeParticipantsForOwner(
        ownerPrincipalId = ownerPrincipalId,
        incomingParticipants = hintedParticipants,
    ).copy(
        name = if (shouldFillMissingName) trimmedHintedName else name,
        metadataUpdatedAt = if (shouldFillMissingName) hintedAt else metadataUpdatedAt,
        metadataUpdatedBy = if (shouldFillMissingName) senderPrincipalId else metadataUpdatedBy,
        updatedAt = updatedAt.newerOf(hintedAt),
    )
}

/**
 * Merges a received snapshot into the local group, or builds the group from it when there is none.
 * Participants go through the normal merge. Name and icon follow the timestamp rules below.
 * updatedAt advances to receivedAt only when something actually changed.
 */
fun mergeGroupInfoSnapshotForOwner(
    existing: Group?,
    ownerPrincipalId: PrincipalId,
    senderPrincipalId: PrincipalId,
    snapshot: GroupInfoSnapshot,
    receivedAt: Instant,
): Group {
    val existingCreatorId = existing
        ?.governanceParticipants()
        ?.firstOrNull { GroupParticipantRole.CREATOR in it.roles }
        ?.principalId
    // A snapshot without participant entries is expanded from its member ids plus the sender and
    // the owner. These become admins stamped with the snapshot's metadata time and author, or
    // receivedAt and the sender.
    val incomingParticipants = snapshot.participants.ifEmpty {
        bootstrapAdminParticipants(
            principalIds = snapshot.memberPrincipalIds + senderPrincipalId + ownerPrincipalId,
            updatedAt = snapshot.metadataUpdatedAt ?: receivedAt,
            updatedBy = snapshot.metadataUpdatedBy ?: senderPrincipalId,
        )
    }.attributeCreatorChangesToSender(
        creatorPrincipalId = existingCreatorId,
        senderPrincipalId = senderPrincipalId,
    )
    val incomingName = snapshot.name.normalizeGroupName()
    // A snapshot with neither a usable name nor an icon leaves the metadata untouched; for a new
    // group every field is null.
    val mergedMetadata = when {
        incomingName == null && snapshot.icon == null -> SnapshotMetadataMergeResult(
            name = existing?.name,
            icon = existing?.icon,
            metadataUpdatedAt = existing?.metadataUpdatedAt,
            metadataUpdatedBy = existing?.metadataUpdatedBy,
        )
        else -> {
            val incomingUpdatedAt = snapshot.metadataUpdatedAt ?: receivedAt
            val incomingUpdatedBy = snapshot.metadataUpdatedBy ?: senderPrincipalId
            if (existing == null) {
                SnapshotMetadataMergeResult(
                    name = incomingName,
                    icon = snapshot.icon,
                    metadataUpdatedAt = incomingUpdatedAt,
                    metadataUpdatedBy = incomingUpdatedBy,
                )
            } else {
                val existingUpdatedAt = existing.metadataUpdatedAt
                // Without an existing stamp, the snapshot replaces only when the name or icon is
                // missing. Otherwise a strictly newer snapshot replaces both. For example, an
                // existing stamp of 10 and a snapshot stamp of 20 replace; equal stamps do not.
                val shouldReplaceFromSnapshot = if (existingUpdatedAt == null) {
                    existing.name.isNullOrBlank() || existing.icon == null
                } else {
                    incomingUpdatedAt > existingUpdatedAt
                }
                // Even when not replacing, a blank existing name or missing icon is filled from
                // the snapshot.
                val mergedName = if (incomingName != null && (shouldReplaceFromSnapshot || existing.name.isNullOrBlank())) {
                    incomingName
                } else {
                    existing.name
                }
                val mergedIcon = if (snapshot.icon != null && (shouldReplaceFromSnapshot || existing.icon == null)) {
                    snapshot.icon
                } else {
                    existing.icon
                }
                val metadataChanged = mergedName != existing.name || mergedIcon != existing.icon
                SnapshotMetadataMergeResult(
                    name = mergedName,
                    icon = mergedIcon,
                    metadataUpdatedAt = when {
                        shouldReplaceFromSnapshot -> incomingUpdatedAt
                        // A fill-in keeps the existing stamp and author when present and takes the
                        // snapshot's only when they are absent.
                        metadataChanged -> existing.metadataUpdatedAt ?: incomingUpdatedAt
                        else -> existing.metadataUpdatedAt
                    },
                    metadataUpdatedBy = when {
                        shouldReplaceFromSnapshot -> incomingUpdatedBy
                        metadataChanged -> existing.metadataUpdatedBy ?: incomingUpdatedBy
                        else -> existing.metadataUpdatedBy
                    },
                )
            }
        }
    }

    // A new group takes receivedAt as both createdAt and updatedAt and keeps the default kind. The
    // snapshot's participants go straight through withGovernanceParticipants, so two active
    // creators make this throw.
    if (existing == null) {
        return Group(
            groupId = snapshot.groupId,
            name = mergedMetadata.name,
            icon = mergedMetadata.icon,
            metadataUpdatedAt = mergedMetadata.metadataUpdatedAt,
            metadataUpdatedBy = mergedMetadata.metadataUpdatedBy,
            createdAt = receivedAt,
            updatedAt = receivedAt,
        ).withGovernanceParticipants(
            ownerPrincipalId = ownerPrincipalId,
            updatedParticipants = incomingParticipants,
        )
    }

    val merged = existing.mergeParticipantsForOwner(
        ownerPrincipalId = ownerPrincipalId,
        incomingParticipants = incomingParticipants,
    )
    // Comparing whole lists treats a pure reordering as a change too.
    val membershipChanged =
        merged.participants != existing.participants ||
            merged.memberPrincipalIds != existing.memberPrincipalIds
    val metadataChanged =
        mergedMetadata.name != existing.name ||
            mergedMetadata.icon != existing.icon
    val metadataStateChanged =
        metadataChanged ||
            mergedMetadata.metadataUpdatedAt != existing.metadataUpdatedAt ||
            mergedMetadata.metadataUpdatedBy != existing.metadataUpdatedBy
    return merged.copy(
        name = mergedMetadata.name,
        icon = mergedMetadata.icon,
        metadataUpdatedAt = mergedMetadata.metadataUpdatedAt,
        metadataUpdatedBy = mergedMetadata.metadataUpdatedBy,
        updatedAt = if (membershipChanged || metadataStateChanged) {
            // newerOf keeps updatedAt from moving backwards when receivedAt is older than the
            // stored value.
            merged.updatedAt.newerOf(receivedAt)
        } else {
            merged.updatedAt
        },
    )
}

/**
 * distinct keeps the first occurrence of each id, so callers may pass overlapping ids. Every entry
 * gets the same roles, status, time and author.
 */
fun bootstrapAdminParticipants(
    principalIds: List<PrincipalId>,
    updatedAt: Instant,
    updatedBy: PrincipalId,
): List<GroupParticipant> =
    principalIds.distinct().map { principalId ->
        GroupParticipant(
            principalId = principalId,
            roles = groupAdminRoles(),
            status = GroupParticipantStatus.ACTIVE,
            updatedAt = updatedAt,
            updatedBy = updatedBy,
        ).asGroupAdmin(
            updatedAt = updatedAt,
            updatedBy = updatedBy,
        )
    }

// Only the creator itself can deliver changes attributed to the creator
private fun List<GroupParticipant>.attributeCreatorChangesToSender(
    creatorPrincipalId: PrincipalId?,
    senderPrincipalId: PrincipalId,
): List<GroupParticipant> =
    if (creatorPrincipalId == null || senderPrincipalId == creatorPrincipalId) {
        // With no known creator, or when the creator itself sent the list, the stamps are left as
        // they are.
        this
    } else {
        // Re-attributing these entries to the sender makes them untrusted in
        // mergeParticipantsForOwner unless the sender is the creator.
        map { participant ->
            if (participant.updatedBy == creatorPrincipalId) {
                participant.copy(updatedBy = senderPrincipalId)
            } else {
                participant
            }
        }
    }

/**
 * associateBy keeps the last entry for a repeated principal, placed at that principal's first
 * position.
 */
private fun List<GroupParticipant>.normalizeGovernanceParticipants(): List<GroupParticipant> =
    associateBy { it.principalId }
        .mapValues { (_, participant) -> participant.normalizeGovernanceParticipant() }
        .values
        .toList()

/**
 * Roles are deduplicated and ordered by enum declaration. Any entry with CREATOR also gains READ,
 * WRITE and ADMIN, so equal role sets compare equal as lists.
 */
private fun GroupParticipant.normalizeGovernanceParticipant(): GroupParticipant {
    val normalizedRoles = roles
        .distinct()
        .sortedBy { it.ordinal }
        .let { normalized ->
            if (GroupParticipantRole.CREATOR in normalized) {
                (normalized + groupAdminRoles()).distinct().sortedBy { it.ordinal }
            } else {
                normalized
            }
        }
    return copy(
        roles = normalizedRoles,
    )
}

private fun participantUpdatedAtMs(participant: GroupParticipant): Long =
    participant.updatedAt?.toEpochMilliseconds() ?: Long.MIN_VALUE

private fun String?.normalizeGroupName(): String? =
    this
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * On equal instants the receiver is returned.
 */
private fun Instant.newerOf(other: Instant): Instant =
    if (this >= other) this else other
