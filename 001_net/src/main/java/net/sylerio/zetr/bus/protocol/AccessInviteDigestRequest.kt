/*
 * Callers can only build it with a null sinceClockSec, since the full constructor is private;
 * decoded input may still carry a value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInviteDigestRequest private constructor(
    val sinceClockSec: Long? = null,
) {
    constructor() : this(null)
}
