/*
 * Runs the client's sign-in lifecycle: it restores a remembered session, recovers or registers a
 * vault identity through a gateway, checks whether a login is free, signs out and uploads
 * diagnostic logs, and reports progress and outcomes through a single AuthState flow. The recover
 * and register paths follow the same order. They resolve a gateway, initialise crypto once,
 * validate input, set a Busy state and run the network call inside runGuardedNetworkAction. They
 * then save the protected session to the session store and finish in openAuthenticatedSession.
 * That method owns currentAppSession: it closes any previous app session before opening a new one
 * through the platform factory, and it retries connection failures.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientIdentityVaultPayload
import net.sylerio.zetr.rpc.RestoredClientSession
import net.sylerio.zetr.rpc.open
import net.sylerio.zetr.rpc.principalId
import net.sylerio.zetr.rpc.signingKey
import net.sylerio.zetr.rpc.storeClientSession

/**
 * demoGateway is used only when platformServices has no gatewayFactory; otherwise every gateway
 * comes from that factory (see resolveGateway).
 */
internal class AuthenticationRepository(
    private val demoGateway: ClientAuthVaultGateway,
    private val platformServices: ClientAuthPlatformServices,
) : AuthScreenController {
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. The scope is used only
     * by the background session open that restoreRememberedSession launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts signed out with a prompt. Every public flow below reports its result by replacing
     * this value rather than by returning it.
     */
    private val _state = MutableStateFlow<AuthState>(
        AuthState.SignedOut("Sign in or create your account to continue.")
    )
    override val state: StateFlow<AuthState> = _state
    /**
     * Becomes true after the first initCrypto call returns, so later calls to ensureCrypto skip
     * initialisation.
     */
    private var cryptoReady = false
    /**
     * Holds the app session that openAuthenticatedSession opened. It is closed and replaced on
     * each new open and closed and cleared on logout.
     */
    private var currentAppSession: ClientAppSession? = null

    /**
     * Shows an Authenticated state at once from local data, then opens the app session in the
     * background. The function returns before that network work ends. An override profile changes
     * only the in-memory copy; the stored session is not rewritten.
     */
    override suspend fun restoreRememberedSession(connectionProfileOverride: ClientConnectionProfile?) {
        ensureCrypto()
        traceAuth(
            "restore start override=${connectionProfileOverride != null}",
        )
        // When nothing is stored, the function returns and leaves the current state as it is.
        val stored = platformServices.sessionStore.load() ?: return
        // A null result from open means the stored session couldn't be opened with
        // localProtection. The flow then ends signed out with a SESSION_RESTORE failure.
        val restored = stored.open(platformServices.localProtection)
            ?.let { opened ->
                if (connectionProfileOverride == null) opened
                else opened.copy(connectionProfile = connectionProfileOverride)
            }
            ?: run {
                traceAuth("restore failed reason=session-open")
                _state.value = AuthState.SignedOut(
                    "Couldn’t restore the saved session on this device.",
                    AuthFailure(AuthFailureKind.SESSION_RESTORE, "Couldn’t restore the saved session on this device."),
                )
                return
            }

        traceAuth(
            "restore loaded principal=${restored.principalId.toHex().take(8)} hasProfile=${restored.connectionProfile != null}",
        )
        // This is null when no localDataStoreFactory is set. Errors from reloadFromDisk are
        // swallowed so a bad on-disk copy can't block the restore.
        val provisionalLocalDataStore = platformServices.localDataStoreFactory
            ?.invoke(restored.principalId)
            ?.also { store ->
                runCatching { store.reloadFromDisk() }
            }

        // This exact instance is kept so the compareAndSet below can tell whether anything
        // replaced it while the session was opening.
        val provisionalStatus = AuthState.Authenticated(
            session = restored.toAuthenticatedSession(
                source = AuthSource.LOCAL_SESSION,
                localDataStore = provisionalLocalDataStore,
            ),
            status = "Opening your secure session.",
        )
        _state.value = provisionalStatus

        scope.launch {
            // preserveStateOnFailure is true, so a failed open returns null and leaves the
            // provisional Authenticated state showing.
            val status = openAuthenticatedSession(
                restored,
                AuthSource.LOCAL_SESSION,
                "Welcome back. Your secure session is ready.",
                preserveStateOnFailure = true,
            ) ?: return@launch
            traceAuth("restore ok principal=${restored.principalId.toHex().take(8)}")
            // A sign-out while the session opened has replaced the provisional state; the opened
            // session is then closed, not kept.
            if (!_state.compareAndSet(provisionalStatus, status)) {
                // currentAppSession is cleared only if it still points at this session. A session
                // opened by a newer call in the meantime is left alone.
                if (currentAppSession === status.session.appSession) currentAppSession = null
                runCatching { status.session.appSession?.close() }
            }
        }
    }

    /**
     * Signs in with login, realm and passphrase by fetching the identity payload through the
     * gateway. It then saves the resulting session locally and opens the app session.
     */
    override suspend fun recoverFromVault(
        login: String,
        realm: String,
        passphrase: String,
        connectionProfile: ClientConnectionProfile?,
    ) {
        // The gateway is null when a gatewayFactory exists but no connectionProfile was passed, so
        // the flow stops before any crypto or network work.
        val gateway = resolveGateway(connectionProfile) ?: run {
            _state.value = AuthState.SignedOut(
                "A live bus connection is required before signing in.",
                AuthFailure(AuthFailureKind.CONNECTION, "A live bus connection is required before signing in."),
            )
            return
        }
        ensureCrypto()
        val loginName = resolveVaultLogin(login)
        traceAuth(
            "recover-vault start login=$loginName realm=$realm endpoint=${connectionProfile?.endpointAddress ?: "default"}",
        )
        _state.value = AuthState.Busy("Checking your account.")
        val payload = when (val result = runGuardedNetworkAction(
            actionName = "Recover vault identity",
            networkFailureMessage = "Couldn’t connect to the bus. Check the network and try again.",
        ) {
             recoverIdentityPayload(gateway, loginName, realm, passphrase)
        }) {
            is GuardedAuthActionResult.Success -> result.value
            is GuardedAuthActionResult.Failure -> {
                traceAuth(
                    "recover-vault network-failure kind=${result.failure.kind} msg=${result.failure.message}",
                )
                _state.value = AuthState.SignedOut(result.failure.message, result.failure)
                return
            }
        }
        // A successful call that returns no payload is reported as invalid credentials. This
        // covers both a wrong passphrase and a vault that doesn't exist.
        if (payload == null) {
            traceAuth(
                "recover-vault identity-null login=$loginName realm=$realm — invalid credentials or vault not found",
            )
            _state.value = AuthState.SignedOut(
                "Invalid login or password.",
                AuthFailure(AuthFailureKind.INVALID_CREDENTIALS, "Invalid login or password."),
            )
            return
        }
        traceAuth(
            "recover-vault identity-ok login=$loginName principalId=${payload.principalId().toHex().take(8)}",
        )

        // The session keeps the vault's own createdAtMs and stamps updatedAtMs with the current
        // time. Login and realm stored in the payload take priority over the values the user
        // typed.
        val keyRing = payload.signingKey()
        val now = Clock.System.now().toEpochMilliseconds()
        val restored = RestoredClientSession(
            principalId = payload.principalId(),
            signingKey = keyRing,
            login = payload.login ?: loginName,
            realm = payload.realm ?: realm,
            vaultId = payload.vaultId,
            connectionProfile = connectionProfile,
            vaultPassphrase = passphrase,
            createdAtMs = payload.createdAtMs,
            updatedAtMs = now,
        )
        // The session is saved before the app session opens, so a failed open still leaves it on
        // disk for a later restoreRememberedSession.
        platformServices.sessionStore.save(
            storeClientSession(
                signingKey = keyRing,
                protection = platformServices.localProtection,
                login = restored.login,
                realm = restored.realm,
                vaultId = restored.vaultId,
                connectionProfile = restored.connectionProfile,
                vaultPassphrase = restored.vaultPassphrase,
                createdAtMs = restored.createdAtMs,
                updatedAtMs = restored.updatedAtMs,
            ),
        )

        // With preserveStateOnFailure false, a null result means openAuthenticatedSession has
        // already set SignedOut, so the plain return leaves that state.
        _state.value = openAuthenticatedSession(
            restored,
            AuthSource.VAULT_RECOVERY,
            "Signed in successfully.",
            preserveStateOnFailure = false,
        ) ?: return
    }

    /**
     * Creates a new identity on the device and stores it as a backup through the gateway. The
     * checks run in order: gateway, login rules, then invite code. Any failure ends signed out
     * before the Busy state is shown.
     */
    override suspend fun registerVaultIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        connectionProfile: ClientConnectionProfile?,
    ) {
        val gateway = resolveGateway(connectionProfile) ?: run {
            _state.value = AuthState.SignedOut(
                "A live bus connection is required before registration.",
                AuthFailure(AuthFailureKind.CONNECTION, "A live bus connection is required before registration."),
            )
            return
        }
        ensureCrypto()
        val loginName = resolveVaultLogin(login)
        validateRegistrationLogin(loginName, platformServices.allowTestAccountLogins)?.let { failure ->
            _state.value = AuthState.SignedOut(failure.message, failure)
            return
        }
        if (inviteCode.isBlank()) {
            val message = "Invite code is required."
            _state.value = AuthState.SignedOut(message, AuthFailure(AuthFailureKind.INVALID_INVITE, message))
            return
        }
        _state.value = AuthState.Busy("Creating your secure identity.")

        // The signing key is generated locally. Its bytes and a random 32-byte vaultId go into the
        // payload, and the principal id is taken from that payload below.
        val keyRing = SigningSecretKey.new()
        val createdAtMs = Clock.System.now().toEpochMilliseconds()
        val payload = ClientIdentityVaultPayload(
            signingSecretKey = BinaryData.of(keyRing.keyBytes),
            vaultId = BinaryData.random(32),
            login = loginName,
            realm = realm,
            createdAtMs = createdAtMs,
            lastOpenedAtMs = createdAtMs,
        )
        val backup = when (val result = runGuardedNetworkAction(
            actionName = "Register vault identity",
            networkFailureMessage = "Couldn’t connect to the bus. Check the network and try again.",
        ) {
            registerIdentityBackup(
                gateway = gateway,
                resolvedLogin = loginName,
                realm = realm,
                passphrase = passphrase,
                inviteCode = inviteCode,
                payload = payload,
            )
        }) {
            is GuardedAuthActionResult.Success -> result.value
            is GuardedAuthActionResult.Failure -> {
                _state.value = AuthState.SignedOut(result.failure.message, result.failure)
                return
            }
        }
        // A call that reached the server but was refused ends here. A typed failure from the
        // backup is preferred; otherwise its message is wrapped as UNKNOWN.
        if (!backup.success) {
            _state.value = AuthState.SignedOut(
                backup.failure?.message ?: backup.message,
                backup.failure ?: AuthFailure(AuthFailureKind.UNKNOWN, backup.message),
            )
            return
        }

        val restored = RestoredClientSession(
            principalId = payload.principalId(),
            signingKey = keyRing,
            login = loginName,
            realm = realm,
            vaultId = payload.vaultId,
            connectionProfile = connectionProfile,
            vaultPassphrase = passphrase,
            createdAtMs = createdAtMs,
            updatedAtMs = createdAtMs,
        )
        platformServices.sessionStore.save(
            storeClientSession(
                signingKey = keyRing,
                protection = platformServices.localProtection,
                login = restored.login,
                realm = restored.realm,
                vaultId = restored.vaultId,
                connectionProfile = restored.connectionProfile,
                vaultPassphrase = restored.vaultPassphrase,
                createdAtMs = restored.createdAtMs,
                updatedAtMs = restored.updatedAtMs,
            ),
        )

        // A successful registration can still carry a backup warning. It is attached as a sync
        // notice with the flag set to false, and the state stays Authenticated.
        _state.value = openAuthenticatedSession(
            restored,
            AuthSource.VAULT_REGISTRATION,
            "Account created successfully.",
            preserveStateOnFailure = false,
        )
            ?.let { status ->
                backup.warning?.let { warning ->
                    status.copy(syncNotice = AuthState.SyncNotice(warning, false))
                } ?: status
            }
            ?: return
    }

    /**
     * Returns null when the login can be used, or the reason it can't. Unlike the other flows, it
     * never changes state.
     */
    override suspend fun checkRegistrationLogin(
        login: String,
        realm: String,
        connectionProfile: ClientConnectionProfile?,
    ): AuthFailure? {
        val gateway = resolveGateway(connectionProfile) ?: return AuthFailure(
            AuthFailureKind.CONNECTION,
            "A live bus connection is required before registration.",
        )
        ensureCrypto()
        val loginName = resolveVaultLogin(login)
        // Local login rules are checked first, so a login that fails them costs no network call.
        validateRegistrationLogin(loginName, platformServices.allowTestAccountLogins)?.let { return it }

        return when (val result = runGuardedNetworkAction(
            actionName = "Check login availability",
            networkFailureMessage = "Couldn’t connect to the bus. Check the network and try again.",
        ) {
             checkLoginAvailableResult(gateway, loginName, realm)
        }) {
            is GuardedAuthActionResult.Success -> if (result.value) {
                null
            } else {
                AuthFailure(AuthFailureKind.LOGIN_TAKEN, "This login is already taken.")
            }
            is GuardedAuthActionResult.Failure -> result.failure
        }
    }

    /**
     * Errors from closing the app session are ignored so sign-out always ends in SignedOut. Unless
     * forgetLocalSession is set, the saved session stays for the next restoreRememberedSession.
     */
    override suspend fun logout(forgetLocalSession: Boolean) {
        runCatching { currentAppSession?.close() }
        currentAppSession = null
        if (forgetLocalSession) {
            platformServices.sessionStore.clear()
        }
        _state.value = AuthState.SignedOut("Signed out.")
    }

    /**
     * Sends a client diagnostic log. When a messenger session is open and a
     * [connectionProfile] is given, the log goes through that session;
     * otherwise a short-lived anonymous session is opened via
     * [ClientAuthPlatformServices.openAnonymousSession] and closed afterwards.
     *
     * Each send is limited to 30 seconds. Returns `null` when no connection is
     * available or the send fails.
     */
    suspend fun sendDiagnosticLog(
        connectionProfile: ClientConnectionProfile?,
        platform: String,
        log: String,
        loginName: String?,
    ): String? {
        // The open session is reused only if it is a MessengerClientAppSession and a profile was
        // given. On this path a timeout or any error becomes null through runCatching.
        val current = currentAppSession as? MessengerClientAppSession
        if (current != null && connectionProfile != null) {
            return runCatching {
                withTimeout(30_000L) {
                    uploadDiagnosticLog(current, platform, log, loginName)
                }
            }.getOrNull()
        }

        // The anonymous path needs both an opener and a profile; if either is missing, the send
        // returns null at once.
        val openAnonymous = platformServices.openAnonymousSession ?: return null
        val resolvedProfile = connectionProfile ?: return null
        val session = runCatching { openAnonymous(resolvedProfile) }.getOrNull() ?: return null
        // The temporary session is closed in finally, whether the upload succeeds, times out or
        // throws.
        return try {
            withTimeout(30_000L) {
                uploadDiagnosticLog(session, platform, log, loginName)
            }
        } catch (_: TimeoutCancellationException) {
            // the 30-second limit ran out: a failed send, not a cancellation of the caller
            null
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so it is caught
            // first. Any other cancellation is rethrown to the caller.
            throw e
        } catch (_: Exception) {
            null
        } finally {
            runCatching { session.close() }
        }
    }

    private suspend fun ensureCrypto() {
        if (cryptoReady) return
        initCrypto()
        cryptoReady = true
    }

    /**
     * Returns the Authenticated state to publish, or null on failure. When preserveStateOnFailure
     * is false, it sets SignedOut itself before returning null. With no appSessionFactory, it
     * succeeds with a null app session and no local data store.
     */
    private suspend fun openAuthenticatedSession(
        restored: RestoredClientSession,
        source: AuthSource,
        successStatus: String,
        preserveStateOnFailure: Boolean,
    ): AuthState.Authenticated? {
        val startedAtMs = Clock.System.now().toEpochMilliseconds()
        traceAuth(
            "open-auth start source=$source principal=${restored.principalId.toHex().take(8)} hasFactory=${platformServices.appSessionFactory != null}",
        )
        // The previous session is closed before the new open, so the repository holds at most one
        // app session.
        runCatching { currentAppSession?.close() }
        currentAppSession = null

        val openedAppSession = platformServices.appSessionFactory?.let { factory ->
            var lastFailure: AuthFailure? = null
            // Attempts run from 0 to 3. A CONNECTION failure on attempts 0, 1 or 2 waits 500 ms
            // and tries again, adding at most 1.5 s of waiting. A CONNECTION failure on attempt 3,
            // or any other kind on any attempt, ends the loop with null.
            repeat(4) { attempt ->
                when (val result = runGuardedNetworkAction(
                    actionName = "Open authenticated session",
                    networkFailureMessage = "Couldn’t reconnect to the bus. Check the network and try again.",
                    rpcFailureMessage = "Connected, but the secure session could not be restored.",
                ) {
                    openFactorySession(source, attempt, factory, restored)
                }) {
                    is GuardedAuthActionResult.Success -> {
                        traceAuth(
                            "open-auth factory-open ok source=$source attempt=${attempt + 1}/4 tookMs=${Clock.System.now().toEpochMilliseconds() - startedAtMs}",
                        )
                        // This leaves the let block with the opened session and skips the
                        // remaining attempts.
                        return@let result.value
                    }
                    is GuardedAuthActionResult.Failure -> {
                        // Any failure other than CONNECTION is reported as SESSION_RESTORE with a
                        // fixed message, but the original details are kept.
                        val failure = if (result.failure.kind == AuthFailureKind.CONNECTION) {
                            result.failure
                        } else {
                            AuthFailure(
                                kind = AuthFailureKind.SESSION_RESTORE,
                                message = "Connected, but the secure session could not be restored.",
                                details = result.failure.details,
                            )
                        }
                        lastFailure = failure
                        traceAuth(
                            "open-auth factory-open failed source=$source attempt=${attempt + 1}/4 kind=${failure.kind} error=${failure.message}",
                        )
                        if (failure.kind == AuthFailureKind.CONNECTION && attempt < 3) {
                            delay(500)
                            // This ends only the current iteration, so repeat moves on to the next
                            // attempt.
                            return@repeat
                        }
                        if (!preserveStateOnFailure) {
                            _state.value = AuthState.SignedOut(failure.message, failure)
                        }
                        return null
                    }
                }
            }
            val failure = lastFailure ?: AuthFailure(
                AuthFailureKind.CONNECTION,
                "Couldn’t reconnect to the bus. Check the network and try again.",
            )
            if (!preserveStateOnFailure) {
                _state.value = AuthState.SignedOut(failure.message, failure)
            }
            return null
        }
        // This is stored even when no factory exists, in which case currentAppSession becomes
        // null.
        currentAppSession = openedAppSession
        traceAuth(
            "open-auth ok source=$source tookMs=${Clock.System.now().toEpochMilliseconds() - startedAtMs} managed=${openedAppSession != null}",
        )

        return AuthState.Authenticated(
            session = restored.toAuthenticatedSession(
                source = source,
                appSession = openedAppSession,
                localDataStore = (openedAppSession as? MessengerClientAppSession)?.localDataStore,
            ),
            status = successStatus,
        )
    }

    /**
     * With a factory and a profile, a new gateway is created. With a factory but no profile, it
     * returns null and callers report a CONNECTION failure. With no factory, it falls back to
     * demoGateway whatever profile is passed.
     */
    private fun resolveGateway(connectionProfile: ClientConnectionProfile?): ClientAuthVaultGateway? {
        return if (connectionProfile != null && platformServices.gatewayFactory != null) {
            platformServices.gatewayFactory.create(connectionProfile)
        } else if (platformServices.gatewayFactory != null) {
            null
        } else {
            demoGateway
        }
    }
}
