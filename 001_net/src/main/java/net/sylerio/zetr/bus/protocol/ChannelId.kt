/*
 * Wraps a channel's string identifier in an inline value class that kotlinx.serialization encodes
 * as the bare string.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ChannelId(
    val value: String
)
