package net.sylerio.zetr.zetr

import java.security.MessageDigest

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.sylerio.zetr.bus.protocol.normalizeVaultLogin
import net.sylerio.zetr.rpc.ClientIdentityVaultPayload
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection

/**
 * The demo set-up: sessions in memory, no connection probe (so the entry flow is Ready on "Demo"
 * at once) and no gateway factory (so the in-memory vault serves sign-in).
 */
@Composable
fun rememberDefaultClientAuthPlatformServices(): ClientAuthPlatformServices =
    remember {
        ClientAuthPlatformServices(
            sessionStore = InMemoryClientAuthSessionStore(),
            localProtection = NoOpLocalSecretProtection,
        )
    }

@Composable
fun rememberInMemoryVaultGateway(): ClientAuthVaultGateway = remember { InMemoryVaultGateway() }

/**
 * A vault kept in memory for the demo: identities by login and realm, opened by the passphrase
 * they were saved under. Everything is lost when the app closes.
 */
internal class InMemoryVaultGateway : ClientAuthVaultGateway {
    private class Entry(val passphraseHash: ByteArray, val payload: ClientIdentityVaultPayload)

    private val lock = Mutex()
    private val entries = HashMap<Pair<String, String>, Entry>()

    private fun keyOf(login: String, realm: String) = normalizeVaultLogin(login) to realm

    private fun hashOf(passphrase: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray(Charsets.UTF_8))

    override suspend fun checkLoginAvailable(login: String, realm: String): Boolean =
        lock.withLock { keyOf(login, realm) !in entries }

    override suspend fun registerIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String?,
        payload: ClientIdentityVaultPayload,
        preferredProfile: String?,
    ): ClientAuthBackupResult = lock.withLock {
        val key = keyOf(login, realm)
        if (key in entries) {
            val message = "This login is already taken."
            return@withLock ClientAuthBackupResult(false, message, failure = AuthFailure(AuthFailureKind.LOGIN_TAKEN, message))
        }
        entries[key] = Entry(hashOf(passphrase), payload)
        ClientAuthBackupResult(true, "Identity saved in the demo vault.", usedProfile = "in-memory")
    }

    override suspend fun restoreIdentity(login: String, realm: String, passphrase: String): ClientIdentityVaultPayload =
        lock.withLock {
            entries[keyOf(login, realm)]
                ?.takeIf { MessageDigest.isEqual(it.passphraseHash, hashOf(passphrase)) }
                ?.payload
        } ?: throw AuthFailureException(AuthFailure(AuthFailureKind.INVALID_CREDENTIALS, "Invalid login or password."))
}
