package net.sylerio.zetr.zetr

import kotlin.time.Instant

import net.sylerio.zetr.rpc.AdminAccessView
import net.sylerio.zetr.rpc.SelfStoreUsageGetResult

/**
 * Starts out loading with nothing fetched; details and admin failures are reported separately, so
 * one can fail while the other still shows.
 */
private data class InfoPanelState(
    val isLoading: Boolean = true,
    val storageUsage: SelfStoreUsageGetResult? = null,
    val access: AdminAccessView? = null,
    val adminBusSnapshot: AdminBusSnapshot? = null,
    val detailsError: String? = null,
    val adminError: String? = null,
    val loadedAt: Instant? = null,
)
