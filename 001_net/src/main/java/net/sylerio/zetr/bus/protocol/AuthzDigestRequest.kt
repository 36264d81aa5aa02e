/*
 * Serializable request with an optional clock value in seconds; code using the public constructor
 * gets null, and only deserialization can set a value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzDigestRequest private constructor(
    val sinceClockSec: Long? = null,
) {
    constructor() : this(null)
}
