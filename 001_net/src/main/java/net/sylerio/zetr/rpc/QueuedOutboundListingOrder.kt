package net.sylerio.zetr.rpc

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders queued outbound blocks by their enqueue time. */
class QueuedOutboundListingOrder<T>: Comparator<Any?> {
	/**
	 * Every element must be an E2eQueuedOutboundBlock; anything else, or null, throws on cast.
	 */
	override fun compare(a: Any?, b: Any?): Int = compareValues((a as E2eQueuedOutboundBlock).enqueuedAtMs, (b as E2eQueuedOutboundBlock).enqueuedAtMs)
}
