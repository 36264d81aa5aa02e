package net.sylerio.zetr.rpc

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import net.sylerio.crypto2.SigningSecretKey

/**
 * Every setting has a default: no authentication, no explicit signing key, and the wait and
 * server-busy retry settings below.
 */
data class RpcClientConfig(
    val maxWait: Duration = 50.seconds,
    val serverBusyRetryCount: Int = 3,
    val serverBusyRetryDelay: Duration = 750.milliseconds,
    val useAuthentication: Boolean = false,
    val signingKey: SigningSecretKey? = null,
)
