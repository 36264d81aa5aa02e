/*
 * A serializable package asking about one group, identified by its GroupId.
 */
package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization uses the name "gireq" for this type instead of the class name.
 */
@Serializable
@SerialName("gireq")
data class GroupInfoRequest(
    val groupId: GroupId
): ZePackage()
