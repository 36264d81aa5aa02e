package net.sylerio.zetr.rpc

/**
 * Byte store keyed by strings: gets by exact key, puts, deletes and
 * prefix listing.
 */
public interface LocalStore {
    public suspend fun get(key: String): ByteArray?
    public suspend fun put(key: String, data: ByteArray)
    public suspend fun delete(key: String)
    public suspend fun listKeys(prefix: String): List<String>
    /**
     * Not suspending, unlike the other members, so callable outside a coroutine.
     */
    public fun close()
}
