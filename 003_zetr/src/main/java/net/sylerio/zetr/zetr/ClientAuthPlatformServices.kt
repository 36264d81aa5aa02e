/*
 * Bundles auth-related platform dependencies: a session store and local secret protection are
 * required, and every other service defaults to null or false.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.LocalSecretProtection

/**
 * A platform can leave out any optional service by passing null, so callers must handle each
 * nullable member before using it.
 */
data class ClientAuthPlatformServices(
    val sessionStore: ClientAuthSessionStore,
    val localProtection: LocalSecretProtection,
    val connectionProbe: ClientConnectionProbe? = null,
    val gatewayFactory: ClientAuthGatewayFactory? = null,
    val appSessionFactory: ClientAppSessionFactory? = null,
    val localDataStoreFactory: ((PrincipalId) -> ClientLocalDataStore)? = null,
    val allowTestAccountLogins: Boolean = false,
    val updateChecker: AppUpdateChecker? = null,
    val onCheckForUpdates: (() -> Unit)? = null,
    val openAnonymousSession: (suspend (ClientConnectionProfile) -> ClientSession)? = null,
)
