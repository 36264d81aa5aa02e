/*
 * Collects room message pages into a shared Compose state. A non-empty page replaces the held
 * page, but its total count never drops and its older-messages flag is never cleared. An empty
 * page is passed with the current state to mergeRoomMessagesPage.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class RoomMessagesCollector(
    private val group: GroupSummary,
    private val loadedMessages: MutableState<RoomMessagesPageState>,
) : FlowCollector<RoomMessagesPageState> {
    override suspend fun emit(value: RoomMessagesPageState) {
        traceHomeUi("room-local-flow emit group=${group.id.toHex().take(8)} count=${value.messages.size} hasOlder=${value.hasOlderMessages}")
        loadedMessages.value = if (value.messages.isNotEmpty()) {
            value.copy(
                totalCount = maxOf(value.totalCount, loadedMessages.value.totalCount),
                hasOlderMessages = value.hasOlderMessages || loadedMessages.value.hasOlderMessages,
            )
        } else {
            mergeRoomMessagesPage(loadedMessages.value, value)
        }
    }
}
