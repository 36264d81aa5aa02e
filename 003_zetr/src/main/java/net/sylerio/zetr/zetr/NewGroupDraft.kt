package net.sylerio.zetr.zetr

import selnero.Contact

/** What the new-group pane collected: an optional name and the chosen contacts. */
data class NewGroupDraft(
    val name: String? = null,
    val contacts: List<Contact> = emptyList(),
)
