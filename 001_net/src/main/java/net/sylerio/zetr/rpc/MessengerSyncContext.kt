package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupMessage

/** Sessions, owner identity and optional hooks used by messenger sync. */
data class MessengerSyncContext(
    val clientSession: ClientSession,
    val ownerPrincipalId: PrincipalId,
    val ownerSigningKey: SigningSecretKey,
    val vaultId: BinaryData,
    val ownerDisplayName: String? = null,
    /** Principal expected to sign service responses; defaults to the `node-selfstore` principal. */
    val serviceResponseSignerId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-selfstore")),
    /** Session used for store access; defaults to [clientSession]. */
    val storeSession: ClientSession = clientSession,
    /** Optional hook for previewing incoming messages early. */
    val onEarlyMessagePreview: (suspend (GroupMessage) -> Unit)? = null,
    /** Optional scope for background work; null when none is provided. */
    val backgroundScope: CoroutineScope? = null,
    /** Optional store for device-local data. */
    val localDataStore: ClientLocalDataStore? = null,
)
