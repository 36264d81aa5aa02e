/*
 * Pairs a list of contacts with an optional error message.
 */
package net.sylerio.zetr.zetr

import selnero.Contact

internal data class InviteContactResolution(
    val contacts: List<Contact>,
    val errorMessage: String? = null,
)
