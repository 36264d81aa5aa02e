/*
 * Remembers, for the life of the process, which canonical binary WebSocket addresses should use
 * text framing.
 */
package net.sylerio.zetr.zetr

internal object JvmWebSocketFallbackRegistry {
    /**
     * Guarded by the object's monitor; entries are never removed.
     */
    private val textFallbackBinaryAddresses = linkedSetOf<String>()

    fun prefersText(address: String): Boolean = synchronized(this) {
        canonicalBinaryWebSocketAddress(address) in textFallbackBinaryAddresses
    }

    fun markText(address: String) {
        synchronized(this) {
            textFallbackBinaryAddresses.add(canonicalBinaryWebSocketAddress(address))
        }
    }
}
