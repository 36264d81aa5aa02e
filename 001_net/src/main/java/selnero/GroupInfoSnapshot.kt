/*
 * Holds a group's state as one serializable value: its id, optional name and icon, who last
 * changed its metadata and when, and its participant and member lists.
 */
package selnero

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Every field but groupId has a default, so a snapshot can be built from the id alone, with null
 * metadata and empty lists; kotlinx serialization names the type "gisnap".
 */
@Extendable
@Serializable
@SerialName("gisnap")
data class GroupInfoSnapshot(
    val groupId: GroupId,
    val name: String? = null,
    val icon: BinaryData? = null,
    val metadataUpdatedAt: Instant? = null,
    val metadataUpdatedBy: PrincipalId? = null,
    val participants: List<GroupParticipant> = emptyList(),
    val memberPrincipalIds: List<PrincipalId> = emptyList(),
) : ZePackage()
