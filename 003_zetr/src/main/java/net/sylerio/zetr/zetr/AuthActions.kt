package net.sylerio.zetr.zetr

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException

import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.ConnectionUnavailableException
import net.sylerio.zetr.bus.protocol.normalizeVaultLogin
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.RestoredClientSession

/** The login as the vault keys it: trimmed and lower-cased, with an optional node domain. */
internal fun resolveVaultLogin(login: String): String = normalizeVaultLogin(login)

/** Test account logins: "test" alone or followed by digits and separators, e.g. "test-01". */
private val TEST_ACCOUNT_LOGIN = Regex("^test[0-9._-]*$")

/**
 * Local rules for a new login, checked before any network call. Returns null when the login may
 * be registered.
 */
internal fun validateRegistrationLogin(login: String, allowTestAccountLogins: Boolean): AuthFailure? {
    val localPart = login.substringBefore('@')
    return when {
        localPart.isBlank() ->
            AuthFailure(AuthFailureKind.INVALID_LOGIN, "Login is required.")
        !allowTestAccountLogins && TEST_ACCOUNT_LOGIN.matches(localPart) ->
            AuthFailure(AuthFailureKind.INVALID_LOGIN, "Test account logins are not allowed.")
        else -> null
    }
}

/**
 * Runs one network step of an authentication flow. A refusal from the gateway keeps its own
 * failure; a broken or missing connection becomes CONNECTION with [networkFailureMessage]; any
 * other error becomes UNKNOWN with [rpcFailureMessage] or the error's own message.
 */
internal suspend fun <T> runGuardedNetworkAction(
    actionName: String,
    networkFailureMessage: String,
    rpcFailureMessage: String? = null,
    block: suspend () -> T,
): GuardedAuthActionResult<T> =
    try {
        GuardedAuthActionResult.Success(block())
    } catch (e: AuthFailureException) {
        traceAuth("$actionName refused kind=${e.failure.kind}")
        GuardedAuthActionResult.Failure(e.failure)
    } catch (e: TimeoutCancellationException) {
        traceAuth("$actionName timed out")
        GuardedAuthActionResult.Failure(AuthFailure(AuthFailureKind.CONNECTION, networkFailureMessage, e.toString()))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        traceAuth("$actionName failed error=$e")
        val connectionLost = e is IOException ||
            e is ConnectionUnavailableException ||
            e is ClosedReceiveChannelException ||
            e is ClosedSendChannelException
        if (connectionLost) {
            GuardedAuthActionResult.Failure(AuthFailure(AuthFailureKind.CONNECTION, networkFailureMessage, e.toString()))
        } else {
            GuardedAuthActionResult.Failure(
                AuthFailure(
                    AuthFailureKind.UNKNOWN,
                    rpcFailureMessage ?: e.message ?: "$actionName failed.",
                    e.toString(),
                ),
            )
        }
    }

@OptIn(ExperimentalUnsignedTypes::class)
internal fun RestoredClientSession.toAuthenticatedSession(
    source: AuthSource,
    appSession: ClientAppSession? = null,
    localDataStore: ClientLocalDataStore? = null,
): AuthenticatedSession =
    AuthenticatedSession(
        principalId = principalId,
        signingKey = signingKey,
        login = login,
        realm = realm,
        vaultId = vaultId,
        connectionProfile = connectionProfile,
        source = source,
        privateKeyBase64Url = signingKey.keyBytes.asByteArray().encodeToBase64Url(),
        appSession = appSession,
        localDataStore = localDataStore,
    )
