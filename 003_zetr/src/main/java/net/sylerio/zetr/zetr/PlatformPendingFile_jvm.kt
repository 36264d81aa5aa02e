/*
 * Returns a new state flow holding null on every call.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

fun getPendingSharedFileFlow(): StateFlow<PickedFile?> {
    return MutableStateFlow(null)
}
