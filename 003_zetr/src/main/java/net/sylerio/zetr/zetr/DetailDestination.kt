/*
 * A closed set of destinations: the info view, new-group creation, or one group carried by its
 * summary.
 */
package net.sylerio.zetr.zetr

internal sealed interface DetailDestination {
    data object Info : DetailDestination
    data object NewGroup : DetailDestination
    data class Group(val summary: GroupSummary) : DetailDestination
}
