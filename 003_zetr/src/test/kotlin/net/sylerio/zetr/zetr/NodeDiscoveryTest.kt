/*
 * Checks that the app's entry flow, given a profiles file that lists a dead node ahead of a live
 * one, passes over the dead node and settles on the live one. The file reaches the flow through
 * the NODE_PROFILES_PROPERTY system property, and the previous value of that property is restored
 * afterwards.
 */
package net.sylerio.zetr.zetr

import java.net.ServerSocket
import java.nio.file.Files

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import net.sylerio.zetr.rpc.ClientConnectionProfile

class NodeDiscoveryTest {
    @Test
    fun entryFlowPicksTheLiveNodeOfTheProfileFile(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            // a node that is down: a port nothing listens on, first in the file
            val deadPort = ServerSocket(0).use { it.localPort }
            val dead = fixture.profile.copy(endpointAddress = "127.0.0.1:$deadPort")
            val file = fixture.dir.resolve("profiles.json")
            Files.writeString(
                file,
                Json.encodeToString(ListSerializer(ClientConnectionProfile.serializer()), listOf(dead, fixture.profile)),
            )
            val previous = System.setProperty(NODE_PROFILES_PROPERTY, file.toString())
            try {
                val states = mutableListOf<AppEntryState>()
                // Bounds the whole flow, including the failed probe of the dead port.
                withTimeout(30_000) {
                    // Every state the flow emits is collected, and only the last one is checked.
                    runAppEntry(fixture.client.platformServices.connectionProbe, AppEntryState.InitializingCrypto) { states += it }
                }
                val ready = assertIs<AppEntryState.Ready>(states.last())
                assertEquals(fixture.profile, ready.connectionProfile)
            } finally {
                if (previous == null) System.clearProperty(NODE_PROFILES_PROPERTY) else System.setProperty(NODE_PROFILES_PROPERTY, previous)
            }
        }
    }
}
