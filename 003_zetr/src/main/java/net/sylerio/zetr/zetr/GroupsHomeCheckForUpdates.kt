/*
 * Returns a coroutine action that runs an update check only when a checker exists.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope

internal fun groupsHomeCheckForUpdates(
    updateChecker: AppUpdateChecker?,
): suspend CoroutineScope.() -> Unit = {
    updateChecker?.checkNow()
}
