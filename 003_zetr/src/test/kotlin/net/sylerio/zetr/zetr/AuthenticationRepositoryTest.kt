package net.sylerio.zetr.zetr

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import net.sylerio.zetr.trace.ZetrTrace

class AuthenticationRepositoryTest {
    @Test
    fun registerLogoutLoginAndRestoreAgainstTheNode(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            val registered = fixture.register("alice")
            assertEquals("alice", registered.login)

            logoutSession(fixture.repository)
            assertIs<AuthState.SignedOut>(fixture.repository.state.value)

            val refused = assertIs<AuthState.SignedOut>(fixture.client.login("alice", "wrong password"))
            assertEquals(AuthFailureKind.INVALID_CREDENTIALS, refused.failure?.kind)

            fixture.client.login("alice")
            assertEquals(registered.principalId, fixture.client.awaitSignedIn().principalId)

            // a restart: a new install over the same state folder restores the saved session
            fixture.client.close()
            val restarted = fixture.newClient(fixture.client.stateDir.fileName.toString())
            restarted.repository.restoreRememberedSession(fixture.profile)
            val restored = restarted.awaitSignedIn()
            assertEquals(registered.principalId, restored.principalId)
            assertEquals(AuthSource.LOCAL_SESSION, restored.source)
            withTimeout(30_000) { restarted.repository.state.first { (it as? AuthState.Authenticated)?.status?.startsWith("Welcome back") == true } }

            // a sign-out while the restored session still opens stays signed out once it has opened
            restarted.close()
            val again = fixture.newClient(fixture.client.stateDir.fileName.toString())
            fun lastOpened() = ZetrTrace.log.lines().lastOrNull { "restore ok" in it }
            val opened = lastOpened()
            again.repository.restoreRememberedSession(fixture.profile)
            logoutSession(again.repository)
            withTimeout(30_000) { while (lastOpened() == opened) delay(50) }
            assertIs<AuthState.SignedOut>(again.repository.state.value)
        }
    }
}
