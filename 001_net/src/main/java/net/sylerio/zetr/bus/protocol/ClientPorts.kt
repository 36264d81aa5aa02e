/*
 * Picks client port numbers from the ephemeral range 49152–65535. allocationConfig builds that
 * default range with a 30-second cooldown, and initialEphemeralCandidate turns any config into a
 * first candidate port. The shared counter shifts each call's random offset, so candidates differ
 * across calls and threads.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.fetchAndIncrement
import kotlin.random.Random

object ClientPorts {
    data class AllocationConfig(
        val start: UShort,
        val end: UShort,
        val cooldownMs: Long = 30_000,
    )

    private val EPHEMERAL_START: UShort = 49152u
    private val EPHEMERAL_END: UShort = 65535u
    private val nextEphemeralSeed = AtomicLong(0)

    @JvmStatic
    internal fun allocationConfig(): AllocationConfig =
        AllocationConfig(
            start = EPHEMERAL_START,
            end = EPHEMERAL_END,
        )

    @JvmStatic
    internal fun initialEphemeralCandidate(config: AllocationConfig): Int {
        val start = config.start.toInt()
        // The range is inclusive at both ends, so the default gives 65535 - 49152 + 1 = 16384
        // ports.
        val size = config.end.toInt() - start + 1
        // random start mixed with a running counter; mod keeps the offset inside the range
        val offset = (Random.nextInt(size) + nextEphemeralSeed.fetchAndIncrement().toInt()).mod(size)
        // For example, an offset of 100 yields port 49252.
        return start + offset
    }
}
