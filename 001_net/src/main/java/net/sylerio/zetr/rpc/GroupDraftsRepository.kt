package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData

class GroupDraftsRepository(
    private val store: PersonalSelfStore,
) {
    suspend fun loadDraft(groupId: BinaryData): String? =
        store.load("selnero.drafts", slot(groupId), String.serializer())

    // A blank draft is removed from the store instead of being saved
    suspend fun saveDraft(groupId: BinaryData, text: String) {
        if (text.isBlank()) {
            store.delete("selnero.drafts", slot(groupId))
        } else {
            store.save("selnero.drafts", slot(groupId), text, String.serializer())
        }
    }

    /**
     * Each group gets its own slot under "selnero.drafts". The raw id bytes are Base64Url-encoded
     * into a text key, so load, save and delete must all use this.
     */
    private fun slot(groupId: BinaryData): String =
        "group." + groupId.toByteArray().encodeToBase64Url()
}
