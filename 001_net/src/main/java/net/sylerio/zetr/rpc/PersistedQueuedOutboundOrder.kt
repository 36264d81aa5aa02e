package net.sylerio.zetr.rpc

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders queued outbound blocks by their enqueue time. */
class PersistedQueuedOutboundOrder<T>: Comparator<Any?> {
	/**
	 * Casts both sides unchecked, so null or other types throw; ties return 0.
	 */
	override fun compare(a: Any?, b: Any?): Int = compareValues((a as E2eQueuedOutboundBlock).enqueuedAtMs, (b as E2eQueuedOutboundBlock).enqueuedAtMs)
}
