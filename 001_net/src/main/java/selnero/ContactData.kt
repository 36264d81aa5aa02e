package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Send contact information to the chat member
 */
@Serializable
@SerialName("cdata")
data class ContactData(
    val contacts: List<Contact>,
) : ZePackage()
