/*
 * Pairs a page state with a suspend loader for older messages.
 */
package net.sylerio.zetr.zetr

private data class RoomMessagesHandle(
    val pageState: RoomMessagesPageState,
    val loadOlderMessages: suspend () -> Int,
)
