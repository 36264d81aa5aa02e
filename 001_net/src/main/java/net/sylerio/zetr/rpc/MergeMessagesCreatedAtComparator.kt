/*
 * Orders group messages by their body's createdAt value, earliest first, using compareValues.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage

class MergeMessagesCreatedAtComparator : Comparator<GroupMessage> {
    override fun compare(a: GroupMessage, b: GroupMessage): Int =
        compareValues(a.body.createdAt, b.body.createdAt)
}
