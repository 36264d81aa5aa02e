package net.sylerio.zetr.rpc

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders queued outbound blocks by their enqueue time. */
class PersistedQuarantinedOutboundOrder<T>: Comparator<Any?> {
	/**
	 * Elements must be non-null E2eQueuedOutboundBlock; equal enqueue times compare equal, not
	 * distinct.
	 */
	override fun compare(a: Any?, b: Any?): Int = compareValues((a as E2eQueuedOutboundBlock).enqueuedAtMs, (b as E2eQueuedOutboundBlock).enqueuedAtMs)
}
