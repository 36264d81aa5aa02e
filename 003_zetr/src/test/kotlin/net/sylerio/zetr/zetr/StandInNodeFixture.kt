package net.sylerio.zetr.zetr

import java.nio.file.Files
import java.nio.file.Path

import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.node.StandInNode
import net.sylerio.zetr.rpc.ClientConnectionProfile

/**
 * A stand-in node on free ports in a temp folder, and app installs that reach it through the
 * app's own live wiring ([jvmClientAuthPlatformServices]) and [AuthenticationRepository].
 * [client] is the first install; [newClient] adds more (each with its own state folder).
 * Closing signs every install out (keeping its saved session), then stops the node.
 */
internal class StandInNodeFixture : AutoCloseable {
    val dir: Path = Files.createTempDirectory("zetr-test")
    val node: StandInNode = StandInNode.start(dir.resolve("node"), 0, 0)

    /** The node's TCP profile, as node discovery hands it to the sign-in forms. */
    val profile: ClientConnectionProfile = node.profiles.first { it.transportProfileId == StandInNode.TCP_PROFILE_ID }

    private val clients = mutableListOf<Client>()

    val client: Client = newClient()
    val repository: AuthenticationRepository get() = client.repository

    /** One app install: its own state folder, HTTP client, TCP driver and repository. */
    inner class Client(val stateDir: Path) : AutoCloseable {
        val httpClient = jvmC2nHttpClient()
        val tcpDriver = C2nTcpConnectionDriver(ingressLimits = JVM_C2N_INGRESS_LIMITS)
        val platformServices: ClientAuthPlatformServices = jvmClientAuthPlatformServices(httpClient, tcpDriver, stateDir)
        val repository = AuthenticationRepository(InMemoryVaultGateway(), platformServices)

        /** Registers through the register form's path with the node's bootstrap invite. */
        suspend fun register(login: String, passphrase: String = PASSPHRASE): AuthenticatedSession {
            registerVaultIdentityFromForm(
                repository,
                profile,
                mutableStateOf(login),
                mutableStateOf(passphrase),
                mutableStateOf(node.bootstrapInviteCode),
            )
            return awaitSignedIn()
        }

        /** Signs in through the login form's path. */
        suspend fun login(login: String, passphrase: String = PASSPHRASE): AuthState {
            recoverAccountFromVault(repository, profile, mutableStateOf(login), mutableStateOf(passphrase))
            return repository.state.value
        }

        /** The signed-in session, or an error with the status of a sign-out. */
        suspend fun awaitSignedIn(): AuthenticatedSession {
            val state = withTimeout(30_000) {
                repository.state.first { it is AuthState.Authenticated || it is AuthState.SignedOut }
            }
            check(state is AuthState.Authenticated) { "not signed in: $state" }
            return state.session
        }

        override fun close() {
            runBlocking {
                runCatching { repository.logout(forgetLocalSession = false) }
                runCatching { tcpDriver.close() }
            }
            httpClient.close()
        }
    }

    fun newClient(name: String = "app${clients.size}"): Client =
        Client(dir.resolve(name)).also { clients += it }

    /** Registers [login] on the first install and gives back its session. */
    suspend fun register(login: String = "alice", passphrase: String = PASSPHRASE): AuthenticatedSession =
        client.register(login, passphrase)

    override fun close() {
        clients.forEach { runCatching { it.close() } }
        node.close()
        runCatching { dir.toFile().deleteRecursively() }
    }

    companion object {
        const val PASSPHRASE = "correct horse battery staple"
    }
}
