/*
 * Loads older messages and keeps the list anchored on the same item when they are prepended. The
 * loading flag is cleared in every case, even if loading throws.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal class LoadOlderMessages(
    private val onLoadOlderMessages: suspend () -> Int,
    private val messagesListState: LazyListState,
    private val previousFirstVisibleIndex: Int,
    private val previousFirstVisibleOffset: Int,
    private val loadingOlder: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val prependedCount = onLoadOlderMessages()
            // A zero or negative count means nothing was prepended, so the scroll position is left
            // alone.
            if (prependedCount > 0) {
                // Shift the scroll position by the number of prepended items
                messagesListState.scrollToItem(
                    index = if (previousFirstVisibleIndex > 0) {
                        // For example, first visible index 5 with 3 prepended items scrolls to
                        // index 8, which is the same item as before.
                        previousFirstVisibleIndex + prependedCount
                    } else {
                        1
                    },
                    scrollOffset = if (previousFirstVisibleIndex > 0) {
                        previousFirstVisibleOffset
                    } else {
                        0
                    },
                )
            }
        } finally {
            loadingOlder.value = false
        }
    }
}
