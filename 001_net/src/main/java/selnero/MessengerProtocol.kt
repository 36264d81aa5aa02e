/*
 * Reads and writes messenger metadata as string-keyed binary maps on message bodies and groups.
 * Writers and readers share key strings and one display-name normalization, so a stored name reads
 * back trimmed and capped at 128 characters. p2pGroupIdFor hashes two principals into a group id
 * that does not depend on their order.
 */
package selnero

import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec

fun messengerWireMetadata(
    groupId: GroupId?,
    groupTitle: String?,
    memberPrincipalIds: List<PrincipalId>,
): Map<String, BinaryData> = buildMap {
    if (groupId != null) {
        put("messenger.group_id", groupId.value)
    }
    // A blank title writes no key, and a title such as " Team " is stored as "Team".
    groupTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { title ->
        put("messenger.group_title", BinaryData.fromUtf8(title))
    }
    // An empty member list writes no key, which groupMembersFromMetadata reads back as an empty
    // list; duplicates are dropped before packing.
    if (memberPrincipalIds.isNotEmpty()) {
        put(
            "messenger.group_members",
            WireCodec.pack(
                ListSerializer(PrincipalId.serializer()),
                memberPrincipalIds.distinct(),
            ),
        )
    }
}

fun messengerSenderDisplayNameMetadata(senderDisplayName: String?): Map<String, BinaryData> {
    val normalized = normalizeMessengerDisplayName(senderDisplayName)
    // A null or whitespace-only name yields an empty map, so merging the result adds no key.
    return if (normalized == null) {
        emptyMap()
    } else {
        mapOf("messenger.sender_display_name" to BinaryData.fromUtf8(normalized))
    }
}

fun MessageBody.groupIdFromMetadata(): GroupId? =
    metadata["messenger.group_id"]?.let { GroupId(it) }

fun MessageBody.groupTitleFromMetadata(): String? =
    metadata["messenger.group_title"]
        ?.toByteArray()
        ?.decodeToString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

fun MessageBody.senderDisplayNameFromMetadata(): String? =
    normalizeMessengerDisplayName(
        metadata["messenger.sender_display_name"]
            ?.toByteArray()
            ?.decodeToString(),
    )

/**
 * A missing key and a packed value that fails to unpack both give an empty list instead of an
 * exception, and the result is deduplicated again.
 */
fun MessageBody.groupMembersFromMetadata(): List<PrincipalId> =
    (metadata["messenger.group_members"]
        ?.let { packedMembers ->
            runCatching {
                WireCodec.unpack(
                    ListSerializer(PrincipalId.serializer()),
                    packedMembers,
                )
            }.getOrNull()
        }
        ?: emptyList())
        .distinct()

/**
 * Derives a deterministic group id for a two-party conversation; the result does not
 * depend on the order of the two principals.
 */
fun p2pGroupIdFor(localPrincipalId: PrincipalId, remotePrincipalId: PrincipalId): GroupId {
    // Sorting the raw values makes (A, B) and (B, A) hash the same input.
    val sorted = listOf(localPrincipalId.value, remotePrincipalId.value).sorted()
    val prefix = BinaryData.fromUtf8("zetr:messenger:p2p-group:v1")
    val input = BinaryData.of(prefix.toByteArray() + sorted[0].toByteArray() + sorted[1].toByteArray())
    val hash = WireCodec.hash(input).toByteArray()
    val short = BinaryData.of(hash.copyOf(12))
    return GroupId(short)
}

private const val DIRECT_PEER_DISPLAY_NAME_HINT_KEY = "messenger.direct.peer_display_name_hint"
private const val DIRECT_PEER_DISPLAY_NAME_HINT_MAX_LENGTH = 128

fun Group.directPeerDisplayNameHint(): String? =
    normalizeMessengerDisplayName(
        extensionData[DIRECT_PEER_DISPLAY_NAME_HINT_KEY]
            ?.toByteArray()
            ?.decodeToString(),
    )

fun Group.withDirectPeerDisplayNameHint(senderDisplayName: String?): Group {
    // A name that normalizes to null returns this group unchanged, so an existing hint is kept
    // rather than cleared.
    val normalized = normalizeMessengerDisplayName(senderDisplayName) ?: return this
    return copy(
        extensionData = extensionData + (DIRECT_PEER_DISPLAY_NAME_HINT_KEY to BinaryData.fromUtf8(normalized)),
    )
}

/**
 * Trims, cuts to at most 128 characters, then maps an empty result to null; for example "  Ann "
 * becomes "Ann" and "   " becomes null.
 */
private fun normalizeMessengerDisplayName(name: String?): String? =
    name
        ?.trim()
        ?.take(DIRECT_PEER_DISPLAY_NAME_HINT_MAX_LENGTH)
        ?.takeIf { it.isNotEmpty() }
