package net.sylerio.zetr.bus.protocol

/**
 * Session-backed transport state for rotating ECDH2 traffic keys.
 */
interface E2eSessionKeyLifecycleResolver : E2eSharedKeyResolver {
    /** Return the active sender-side traffic key for a peer, or null when none is available. */
    suspend fun getActiveSessionKey(remote: BinaryData): E2eSessionSharedKey?

    /** Return receiver-side keys currently accepted for a peer. */
    suspend fun getInboundSessionKeys(remote: BinaryData): List<E2eSessionSharedKey>

    /**
     * Install a freshly negotiated shared secret.
     */
    suspend fun installNegotiatedSessionKey(
        remote: BinaryData,
        sharedKey: BinaryData,
        generatedAtSec: Long,
        retainPreviousUntilSec: Long?,
    ): E2eSessionSharedKey
}
