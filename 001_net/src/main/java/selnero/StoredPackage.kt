/*
 * Wraps a ZePackage with the PrincipalId it came from and a timestamp.
 */
package selnero

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * receivedAt defaults to the system clock's time when the instance is constructed.
 */
@Serializable
@Extendable
data class StoredPackage(
    val from: PrincipalId,
    val payload: ZePackage,
    val receivedAt: Instant = Clock.System.now(),
)
