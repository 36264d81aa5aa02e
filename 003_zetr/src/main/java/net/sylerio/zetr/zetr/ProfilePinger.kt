/*
 * Pings a C2N node through the HTTP client alone, with no TCP driver involved.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.rpc.ClientConnectionProfile

/** Health-pings a C2N node identified by [ClientConnectionProfile]. */
internal class ProfilePinger(
    private val httpClient: HttpClient,
) {
    /**
     * The profile is given on each call, so one pinger can serve any node.
     */
    suspend operator fun invoke(profile: ClientConnectionProfile): C2nPingResponse =
        pingJvmC2nNode(httpClient, profile)
}
