/*
 * Sorts group summaries by lastActivityAt, newest first, because b is compared against a.
 */
package net.sylerio.zetr.zetr

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LastActivityDescendingComparator : Comparator<GroupSummary> {
        override fun compare(a: GroupSummary, b: GroupSummary): Int {
            return compareValues(b.lastActivityAt, a.lastActivityAt)
        }
    }
