package net.sylerio.zetr.rpc

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders queued outbound blocks by their enqueue time. */
class QuarantinedOutboundListingOrder<T>: Comparator<Any?> {
	/**
	 * Null or non-E2eQueuedOutboundBlock elements make the cast throw; equal times compare as 0.
	 */
	override fun compare(a: Any?, b: Any?): Int = compareValues((a as E2eQueuedOutboundBlock).enqueuedAtMs, (b as E2eQueuedOutboundBlock).enqueuedAtMs)
}
