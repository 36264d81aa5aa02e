/*
 * Looks up a group by id through the groups repository, returning its possibly null result.
 */
package net.sylerio.zetr.rpc

import selnero.GroupId

internal class ResolveOutgoingGroupStore(
    private val groupId: GroupId,
) : suspend (PersonalSelfStore) -> selnero.Group? {
    override suspend fun invoke(store: PersonalSelfStore): selnero.Group? {
        return GroupsRepository(store).findGroup(groupId)
    }
}
