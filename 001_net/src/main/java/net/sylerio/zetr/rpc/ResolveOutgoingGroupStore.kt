package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

internal class ResolveOutgoingGroupStore(
    private val groupId: BinaryData,
) : suspend (PersonalSelfStore) -> selnero.Group? {
    /**
     * Reads without a transaction; null when groupId has no group.
     */
    override suspend fun invoke(store: PersonalSelfStore): selnero.Group? {
        return GroupsRepository(store).findGroup(groupId)
    }
}
