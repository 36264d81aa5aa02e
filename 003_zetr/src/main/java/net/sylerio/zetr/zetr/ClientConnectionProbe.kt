/*
 * Checks connectivity for connection profiles.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

interface ClientConnectionProbe {
    suspend fun awaitConnected(connectionProfile: ClientConnectionProfile)

    /**
     * By default, returns the first limit profiles in list order, and a negative limit yields an
     * empty list.
     */
    suspend fun selectAvailableProfiles(
        connectionProfiles: List<ClientConnectionProfile>,
        limit: Int,
    ): List<ClientConnectionProfile> = connectionProfiles.take(limit.coerceAtLeast(0))
}
