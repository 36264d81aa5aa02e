/*
 * Opens a C2N session on each call by passing the stored HTTP client and TCP driver, plus the
 * caller's profile and signing key, to openJvmC2nSession.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.rpc.ClientConnectionProfile

/** Opens a C2N [ClientSession] for a given profile + signing key in its own supervisor scope. */
internal class ClientSessionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) {
    /**
     * Each call builds a new supervisor scope on Dispatchers.Default that is not stored here, so
     * one failing child in it does not cancel the others.
     */
    suspend operator fun invoke(profile: ClientConnectionProfile, signingKey: SigningSecretKey): ClientSession =
        openJvmC2nSession(
            httpClient = httpClient,
            tcpDriver = tcpDriver,
            connectionProfile = profile,
            signingKey = signingKey,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
}
