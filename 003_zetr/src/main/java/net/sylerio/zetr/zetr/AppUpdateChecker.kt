package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow

/**
 * Update state is exposed as StateFlows, and updateInfo may be null.
 */
interface AppUpdateChecker {
    val updateInfo: StateFlow<AppVersionInfo?>
    val isDownloading: StateFlow<Boolean>
    /** Checks for an update immediately. */
    suspend fun checkNow()
}
