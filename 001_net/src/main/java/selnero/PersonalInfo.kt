/*
 * Serializable ZePackage subtype, named "pinfo" in polymorphic output, pairing a public name with
 * contacts.
 */
package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable

@Extendable
@Serializable
@SerialName("pinfo")
data class PersonalInfo(
    val publicName: String,
    val contactBook: List<Contact>,
): ZePackage()
